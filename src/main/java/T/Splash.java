package T;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Optional splash screen with the logo and the reader's name; any key or pointer press shows the
 * chapter list.
 */
class Splash extends Canvas implements Runnable {

  /**
   * Set by equals before the midlet and list are given.
   */
  private boolean fromCommand=false;
  private MIDlet midlet=null;
  private List chapterList=null;
  private Image logo=null;

  Splash() {
    try {
      // Without the image, logo stays null and paint draws only the name.
      logo=Image.createImage("/Images/Reader.png");
    } catch (Exception e) {
    }
  }

  /**
   * Used as a setter, as in MenuExtend: a leading null marks a splash opened from the list's
   * command, then come the midlet and the list; false is always returned.
   */
  public boolean equals(Object obj) {
    // Calls must come in this order: the optional null, then the midlet, then the list. Later
    // calls change nothing.
    if (obj==null) {
      fromCommand=true;
    } else if (midlet==null) {
      midlet=(MIDlet)obj;
    } else if (chapterList==null) {
      chapterList=(List)obj;
      // At start-up the list follows by itself; opened from the command, the splash waits for a
      // key.
      if (!fromCommand) new Thread(this).start();
    }
    // Always false, so the splash never counts as equal to anything.
    return false;
  }

  public void run() {
    try {
      // How long the start-up splash stays before the list shows.
      Thread.sleep(2000);
    } catch (InterruptedException e) {
    }
    // Unless something else was shown meanwhile.
    if (isShown()) showList();
  }

  private void showList() {
    Display.getDisplay(midlet).setCurrent(chapterList);
  }

  protected void paint(Graphics g) {
    g.setColor(I.b);
    g.fillRect(0,0,getWidth(),getHeight());
    // The logo sits on the middle line and the name starts 4 px below it.
    int y=getHeight()/2;
    if (logo!=null) g.drawImage(logo,getWidth()/2,y,Graphics.HCENTER|Graphics.BOTTOM);
    g.setColor(I.r);
    g.drawString("Bookshelf.example Reader",getWidth()/2,y+4,Graphics.HCENTER|Graphics.TOP);
  }

  protected void keyPressed(int keyCode) {
    showList();
  }

  protected void pointerPressed(int x,int y) {
    showList();
  }

}
