package T;

import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet implements CommandListener {

  final public boolean isColor=true;
  final public boolean isLight=false;
  final public boolean bPr=true;
  final public boolean bImg=true;

  /**
   * Created during field initialisation, before the constructor body assigns display.
   */
  private BS book=new BS(this);
  /**
   * Kept between searches: it seeds the next search box and is the text passed to the book search.
   */
  public String lastText="";
  /**
   * Restores the input constraints of the previous search box when a new one is opened.
   */
  private int lastConstraints=0;

  private Display display;
  private int mode=0; // 0-ChapterList, 1-Search in Book, 2-Book Info, 3-Settings
  private Form menuExtend=null;
  public final List ChapterList=new List(Text(0),List.IMPLICIT);

  private final Command openCommand=
    new Command(Text(1),Command.OK,1);
  private final Command settingsCommand=
    new Command(Text(2),Command.SCREEN,2);
  private final Command aboutCommand=
    new Command(Text(3),Command.SCREEN,3);
  private final Command readmeCommand=
    new Command(Text(4),Command.SCREEN,4);
  private final Command exitCommand=
    new Command(Text(5),Command.BACK,1);
  private final Command searchCommand=
    new Command(Text(6),Command.OK,2);
  private final Command backCommand=
    new Command(Text(7),Command.BACK,2);
  private final Command bookMenuCommand=
    new Command(Text(16),Command.OK,1);
  private final Command splashCommand=
    new Command(Text(12),Command.SCREEN,5);

  /**
   * Constructor of Application
   */
  public ML() {
    display=Display.getDisplay(this);
  }

  /**
   * Application start
   */
  public void startApp() {
    // On a resume the current screen is non-null and is simply shown again, so the setup below
    // runs only on the first start.
    Displayable d=display.getCurrent();
    if (d==null) {
      int i=1;
      boolean f=false;
      // Tries names "/1" to "/255" and stops at the first exception, so a missing number ends the
      // list there.
      while(i<256) {
        try {
          ChapterList.append(book.ReadTitle("/"+i),null);
          // The open command is attached only once at least one title has been read.
          if (!f) {
            f=true;
            ChapterList.addCommand(openCommand);
          }
        } catch(Exception e) {
          break;
        }
        i++;
      }
      if (I.h!=0) {
        book.addCommand(bookMenuCommand);
        book.addCommand(backCommand);
        book.setCommandListener(book);
      }
      ChapterList.addCommand(exitCommand);
      ChapterList.addCommand(settingsCommand);
      ChapterList.addCommand(searchCommand);
      ChapterList.addCommand(aboutCommand);
      ChapterList.addCommand(readmeCommand);
      ChapterList.setCommandListener(this);
      // Guarded by f because selecting an index in an empty list throws.
      if (f) ChapterList.setSelectedIndex(book.chapter,true);
      d=ChapterList;
      // Optional classes are loaded by name; equals() hands over the midlet and the list
      try {
        // If the class cannot be loaded or is not a Form, menuExtend stays null and the final
        // branch of commandAction never shows it.
        menuExtend=(Form)Class.forName("T.MenuExtend").newInstance();
        menuExtend.equals(this);
        menuExtend.equals(ChapterList);
      } catch(Exception e) {
      }
      try {
        // When a splash loads it is shown first instead of the list, and only then is its command
        // offered on the list.
        Canvas c=(Canvas)Class.forName("T.Splash").newInstance();
        c.equals(this);
        c.equals(ChapterList);
        ChapterList.addCommand(splashCommand);
        d=c;
      } catch(Exception e) {
      }
    }
    display.setCurrent(d);
  }

  /**
   * Application goes from foreground to background
   */
  public void pauseApp() {
    // Stops automatic scrolling when the application is paused.
    book.autoScroll=0;
  }

  /**
   * Application is destroyed
   */
  public void destroyApp(boolean unconditional) {
    book.stop();
  }

  /**
   * Exit command is selected or simulated
   */
  void exitRequested() {
    // Runs the same cleanup as a system-initiated destroy before telling the platform the midlet
    // has finished.
    destroyApp(false);
    notifyDestroyed();
  }

  /**
   * Main processing of all command events
   */
  public void commandAction(Command c, Displayable d) {
    if (d==ChapterList) {
      if (c==openCommand || c==List.SELECT_COMMAND) {
        // Resource names start at 1 while list indices start at 0, so index 0 opens "/1".
        book.ShowBook(Integer.toString(ChapterList.getSelectedIndex()+1));
      } else if (c==exitCommand) {
        exitRequested();
      } else if (c==aboutCommand || c==readmeCommand) {
        Form f=new Form(c.getLabel());
        if (c==readmeCommand) {
          f.append(Text(40)+Text(41).trim()+Text(42));
        } else {
          f.append(Text(43));
        }
        display.setCurrent(f);
        f.addCommand(backCommand);
        f.setCommandListener(this);
      } else if (c==settingsCommand) {
        // Items are appended in a fixed order (0 to 6) because the Back handler reads them back by
        // position with f.get().
        Form f=new Form(c.getLabel());
        {
          String[] items=new String[]{
            Text(19),Text(20),Text(21),Text(22)
          };
          ChoiceGroup cg=new ChoiceGroup(Text(18),Choice.EXCLUSIVE,items,null);
          f.append(cg);
          // Low two bits of I.f hold the font size; bits 3-4 hold rotation, bit 2 bold and bit 7
          // justify.
          cg.setSelectedIndex(I.f&3,true);
        }
        {
          String[] items=new String[]{
            "0\u00b0","+90\u00b0","-90\u00b0"
          };
          ChoiceGroup cg=new ChoiceGroup(null,Choice.EXCLUSIVE,items,null);
          f.append(cg);
          // Rotation is bits 3-4 of I.f: for I.f=17 the font index is 1 and (17>>3)&3 gives 2,
          // selecting the third item.
          cg.setSelectedIndex((I.f>>3)&3,true);
        }
        {
          String[] items=new String[]{
            Text(23),Text(39),Text(24)
          };
          ChoiceGroup cg=new ChoiceGroup(null,Choice.MULTIPLE,items,null);
          f.append(cg);
          // Item order differs from bit order: item 0 is bit 2 of I.f, item 1 is bit 7 of I.f and
          // item 2 is bit 1 of I.l.
          cg.setSelectedIndex(0,(I.f&4)!=0);
          cg.setSelectedIndex(2,(I.l&2)!=0);
          cg.setSelectedIndex(1,(I.f&128)!=0);
        }
        {
          String[] items=new String[]{
            Text(26),Text(27),Text(28)
          };
          ChoiceGroup cg=new ChoiceGroup(Text(25),Choice.MULTIPLE,items,null);
          f.append(cg);
          // Item 0 comes from bit 0 of I.l, item 1 from any nonzero I.v and item 2 from bit 2 of
          // I.k.
          cg.setSelectedIndex(0,(I.l&1)!=0);
          cg.setSelectedIndex(1,I.v!=0);
          cg.setSelectedIndex(2,(I.k&4)!=0);
        }
        {
          String[] items=new String[]{
            Text(30),Text(31)
          };
          ChoiceGroup cg=new ChoiceGroup(Text(29),Choice.EXCLUSIVE,items,null);
          f.append(cg);
          cg.setSelectedIndex(I.c,true);
        }
        // Values are shown as uppercase hex of at most six digits; the EMAILADDR constraint lets
        // letters A-F be typed, which a numeric field would not.
        f.append(new TextField(Text(32),
          Integer.toHexString(I.r).toUpperCase(),6,TextField.EMAILADDR));
        f.append(new TextField(null,
          Integer.toHexString(I.b).toUpperCase(),6,TextField.EMAILADDR));
        display.setCurrent(f);
        f.addCommand(backCommand);
        f.setCommandListener(this);
        mode=3;
      } else if (c==searchCommand) {
        searchDialog();
        // searchDialog sets mode 1, but resetting it here makes the box's Search command fall to
        // the chapter-title search below instead of the book search.
        mode=0;
      } else if (c==splashCommand) {
        try {
          Canvas cv=(Canvas)Class.forName("T.Splash").newInstance();
          cv.equals(null);
          cv.equals(this);
          cv.equals(ChapterList);
          display.setCurrent(cv);
        } catch(Exception e) {
        }
      } else if (menuExtend!=null) {
        // Any other list command, including the one the extra menu adds to the list, opens that
        // menu.
        display.setCurrent(menuExtend);
      }
    } else {
      if (mode==1) {
        if (c==searchCommand) {
          TextBox tb=(TextBox)d;
          lastText=tb.getString();
          lastConstraints=tb.getConstraints();
          // The entered text and constraints are saved before the box text is overwritten.
          tb.setString(Text(10));
          display.setCurrent(book);
          // Searched once the book is shown, so that a not-found alert is not replaced by it.
          if (lastText.length()>0) display.callSerially(new Runnable() {
            public void run() { book.findText(lastText); }
          });
        } else {
          display.setCurrent(book);
        }
      } else if (c==backCommand) {
        // Mode 2 is the info form, which returns to the book; every other Back returns to the
        // list.
        if (mode==2) {
          display.setCurrent(book);
        } else {
          if (mode==3) {
            Form f=(Form)d;
            {
              ChoiceGroup cgFont=(ChoiceGroup)f.get(0);
              // I.f is rebuilt from scratch, so bits outside 0-4 and 7 are cleared; font index 2
              // with bold gives 2+4=6.
              ChoiceGroup cgOptions=(ChoiceGroup)f.get(2);
              // Font size and bold
              I.f=(byte)((cgFont.getSelectedIndex()&3)+
                (cgOptions.isSelected(0)?4:0));
              ChoiceGroup cgRotation=(ChoiceGroup)f.get(1);
              // Rotation lands in bits 3-4 and justify in bit 7, e.g. rotation 2 with justify
              // set adds 16+128.
              I.f|=(cgRotation.getSelectedIndex())<<3|
                (cgOptions.isSelected(1)?128:0);
            }
            {
              ChoiceGroup cgAutoScroll=(ChoiceGroup)f.get(3);
              ChoiceGroup cgOptions=(ChoiceGroup)f.get(2);
              // I.l is rebuilt from two checkboxes, while I.k keeps all bits except bit 2.
              I.l=(byte)((cgAutoScroll.isSelected(0)?1:0)+(cgOptions.isSelected(2)?2:0));
              I.v=(byte)(cgAutoScroll.isSelected(1)?1:0);
              if (cgAutoScroll.isSelected(2)) I.k|=4; else I.k&=~4;
            }
            {
              ChoiceGroup cg=(ChoiceGroup)f.get(4);
              I.c=(byte)cg.getSelectedIndex();
            }
            // An empty or non-hex entry throws, leaving that value and any later one unchanged; a
            // bad second field still keeps the first.
            try {
              TextField tf=(TextField)f.get(5);
              I.r=Integer.parseInt(tf.getString(),16);
              tf=(TextField)f.get(6);
              I.b=Integer.parseInt(tf.getString(),16);
            } catch (NumberFormatException e) {
            }
          }
          display.setCurrent(ChapterList);
        }
      } else if (c==searchCommand) { // Case-insensitive search in chapter titles
        // A title matches when the text appears anywhere in it, comparing characters after
        // book.CharUpperCase.
        lastText=((TextBox)d).getString();
        int len=lastText.length();
        String upText="";
        for (int i=0; i<len; i++) {
          upText+=book.CharUpperCase(lastText.charAt(i));
        }
        boolean found=false;
        // The len>0 guard makes an empty search find nothing. The loop stops at the first matching
        // title, which is selected.
        for (int i=0; len>0 && i<ChapterList.size() && !found; i++) {
          String chapter=ChapterList.getString(i);
          int lenCh=chapter.length();
          // j runs only to lenCh-len so j+k stays inside the title; titles shorter than the text
          // are never matched.
          for (int j=0; j<=lenCh-len && !found; j++) {
            found=book.CharUpperCase(chapter.charAt(j))==upText.charAt(0);
            if (found) {
              for (int k=1; k<len && found; k++) {
                found=book.CharUpperCase(chapter.charAt(j+k))==upText.charAt(k);
              }
            }
          }
          if (found) {
            ChapterList.setSelectedIndex(i,true);
          }
        }
        if (!found) {
          Alert a=new Alert(null,Text(11),null,AlertType.INFO);
          // The alert is shown first, then the display returns to the list.
          display.setCurrent(a,ChapterList);
        } else {
          display.setCurrent(ChapterList);
        }
      }
      // Every non-list screen returns to mode 0 after its command.
      mode=0;
    }
  }

  /**
   * Implement search dialog
   */

  public void searchDialog() {
    TextBox tb=new TextBox(searchCommand.getLabel(),lastText,100,lastConstraints);
    display.setCurrent(tb);
    tb.addCommand(searchCommand);
    tb.addCommand(backCommand);
    tb.setCommandListener(this);
    mode=1;
  }

  /**
   * Open next book item 
   */

  public void Next() {
    // Advances to the following chapter; after the last one the application exits.
    int i=ChapterList.getSelectedIndex()+1;
    if (i<ChapterList.size()) {
      book.stop();
      ChapterList.setSelectedIndex(i,true);
      book.ShowBook(Integer.toString(i+1));
    } else {
      exitRequested();
    }
  }

  /**
   * Show Book info dialog
   */

  public void InfoDialog(int line,int lineCount,int chapterChars,int delay,
    int linesPerPage,int bookChars,int bookPos) {
    Form f=new Form(Text(12));
    // Minutes since midnight: local offset is added unless bit 5 of I.k is set; 13:05 gives 785,
    // printed as 13, then digits 0 and 5.
    long dateTime=(System.currentTimeMillis()+
      (((I.k&32)==0)?TimeZone.getDefault().getRawOffset():0))/60000%1440;
    // Integer math in seconds; linesPerPage of zero would throw ArithmeticException.
    long timeLeft=delay*(lineCount-line)/linesPerPage/1000;
    f.append(Text(13)+
      (dateTime/60)+":"+(dateTime%60/10)+(dateTime%60%10)+Text(14)+
      line+" ("+
      (lineCount>1?(100*line)/(lineCount-1):0)+
      ((bookChars>0)?Text(15).charAt(0)+"/"+(100*bookPos)/bookChars:"")+
      Text(15)+lineCount+" ("+
      chapterChars+
      ((bookChars>0)?Text(37).charAt(0)+"/"+bookChars:"")+
      Text(37)+timeLeft/3600+":"+(timeLeft%3600)/60+":"+(timeLeft%60)+"\n"+
      Text(25)+":\n  "+delay+" ms"
      );
    display.setCurrent(f);
    f.addCommand(backCommand);
    f.setCommandListener(this);
    mode=2;
  }

  /**
   * Returns the n-th '|'-terminated segment of I.g: n=0 is the text before the first bar. If there
   * are too few bars it returns "", so a final segment without a trailing bar is never returned.
   */
  public static String Text(int n) {
    int pos1=0, pos2=-1;
    while (n-->=0) {
      pos1=pos2+1;
      pos2=I.g.indexOf('|',pos1);
      if (pos2==-1) break;
    }
    return (pos2==-1)?"":I.g.substring(pos1,pos2);
  }

}
