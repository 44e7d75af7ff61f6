package T;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the reader once in MicroEmulator, headless in this JVM, and works its screens as the
 * phone does: commands and keys go through the display's event queue.
 */
class Phone {

  static ML ml;
  static Display display;
  static DisplayAccess access;
  /** The screen that the MIDlet showed first */
  static Displayable first;

  static synchronized void start() throws InterruptedException {
    // Starts once per JVM; later calls only wait for the list.
    if (ml==null) {
      Headless.main(new String[]{"--usesystemclassloader","--rms","memory","T.ML"});
      ml=(ML)MIDletBridge.getCurrentMIDlet();
      display=Display.getDisplay(ml);
      access=MIDletBridge.getMIDletAccess(ml).getDisplayAccess();
      sync();
      first=display.getCurrent();
    }
    // Every test class begins from the chapter list.
    current(List.class);
  }

  /** Waits until the events queued so far have run, and those that they queued */
  static void sync() throws InterruptedException {
    // Once the MIDlet has ended, its display runs no more events
    for (int i=0; i<2 && MIDletBridge.getMIDletContext(ml)!=null; i++) {
      CountDownLatch done=new CountDownLatch(1);
      display.callSerially(done::countDown);
      // After 10 s the wait gives up without failing.
      done.await(10,TimeUnit.SECONDS);
    }
  }

  /** Waits up to 10 s until a screen of the class is current, and returns it */
  static Displayable current(Class<?> c) throws InterruptedException {
    // 200 tries of 50 ms give the 10 s limit.
    for (int i=0; i<200 && !c.isInstance(display.getCurrent()); i++) Thread.sleep(50);
    if (!c.isInstance(display.getCurrent()))
      throw new AssertionError(c.getSimpleName()+" not shown but "+display.getCurrent());
    return display.getCurrent();
  }

  /** Chooses the current screen's command with that label, as its soft key does */
  static void command(String label) throws InterruptedException {
    Vector<?> v=access.getCurrentUI().getCommandsUI();
    for (int i=0; i<v.size(); i++) {
      Command c=((CommandUI)v.elementAt(i)).getCommand();
      if (c.getLabel().equals(label)) {
        // Goes through the display's command handling, as a soft key press does.
        access.commandAction(c,display.getCurrent());
        sync();
        return;
      }
    }
    throw new AssertionError("no command "+label+" on "+display.getCurrent());
  }

  /** Presses and releases each key */
  static void key(int... codes) throws InterruptedException {
    for (int k : codes) {
      access.keyPressed(k);
      access.keyReleased(k);
    }
    sync();
  }

  /** Opens chapter n (from 1) from the list and waits until its page shows */
  static BS open(int n) throws Exception {
    current(List.class);
    // The list counts from 0 and chapters from 1.
    ml.ChapterList.setSelectedIndex(n-1,true);
    command(ML.Text(1));
    return reading();
  }

  /** Waits until the book has laid out its chapter and shows a page (its state 0) */
  static BS reading() throws Exception {
    BS b=(BS)current(BS.class);
    // state is private in BS, so it is read by reflection.
    Field state=BS.class.getDeclaredField("state");
    state.setAccessible(true);
    // After 10 s it returns even if the layout has not finished.
    for (int i=0; i<200 && state.getInt(b)!=0; i++) Thread.sleep(50);
    return b;
  }

  /** The canvas painted into an image, as its pixels */
  static int[] page(BS b) {
    // Painting into an image leaves the device screen untouched.
    Image img=Image.createImage(b.getWidth(),b.getHeight());
    b.paint(img.getGraphics());
    int[] rgb=new int[b.getWidth()*b.getHeight()];
    img.getRGB(rgb,0,b.getWidth(),0,0,b.getWidth(),b.getHeight());
    return rgb;
  }

  /** A page shows the scroll bar's colours; the loading screen (not rotated) has none of them */
  static boolean bar(BS b) {
    // The mask drops alpha before comparing with the bar colours.
    for (int c : page(b)) if ((c&0xffffff)==0x4499cc || (c&0xffffff)==0x0000cc) return true;
    return false;
  }

  /** Pixels darker than mid grey */
  static int ink(int[] p) {
    int n=0;
    // A sum below 384 means the average channel is below 128.
    for (int c : p) if ((c&0xff)+(c>>8&0xff)+(c>>16&0xff)<384) n++;
    return n;
  }

  /** The text of a form's items */
  static String text(Form f) {
    String s="";
    for (int i=0; i<f.size(); i++) s+=((StringItem)f.get(i)).getText();
    return s;
  }

  /** The info form's text, shown by the info key ('i' through /Keys); Back returns to the book */
  static String info() throws Exception {
    key('i');
    Form f=(Form)current(Form.class);
    // Title text 12 identifies the info form.
    assertEquals(ML.Text(12),f.getTitle());
    String s=text(f);
    command(ML.Text(7));
    reading();
    return s;
  }

  /** Leaves the book for the chapter list with the right soft key */
  static void leave() throws InterruptedException {
    // -7 is the right soft key code, which leaves the book.
    key(-7);
    current(List.class);
  }
}
