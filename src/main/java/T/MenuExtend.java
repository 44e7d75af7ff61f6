/*
 * Shows an extra menu whose eleven texts are read once from a bundled resource; its OK command
 * hands one of those texts to MIDlet.platformRequest. ML creates it by class name and calls equals
 * twice. The first call stores the midlet and the second the chapter list, and only then are its
 * commands, its entry on the list and its body text set up. The body holds a single item, which
 * each command replaces with delete(0) and append.
 */
package T;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Optional extra menu with texts loaded from a resource; can issue a platform request.
 */

class MenuExtend extends Form implements CommandListener {

  private MIDlet midlet=null;
  private List chapterList=null;
  private String[] texts=null;
  private Command extraCommand=null;

  MenuExtend() {
    super("");
    try {
      InputStream is=getClass().getResourceAsStream("/T/MenuExtend.txt");
      // skip two header bytes
      is.read(); is.read();
      texts=new String[11];
      for (int i=0; i<texts.length; i++) {
        texts[i]="";
        int n=is.read();
        // Characters are two bytes, low byte first, and a text ends at a low byte of 13 or less.
        // The three reads after it skip the rest of that line ending.
        while (n>13) {
          texts[i]+=(char)(n+(is.read()<<8));
          n=is.read();
        }
        is.read(); is.read(); is.read();
      }
      setTitle(texts[0]);
      is.close();
    } catch (Exception e) {
    }
  }

  /**
   * Always returns false. Calls after the second are ignored, and a null first argument is not
   * stored, so the next call is again taken as the midlet.
   */
  public boolean equals(Object obj) {
    if (midlet==null) {
      midlet=(MIDlet)obj;
    } else if (chapterList==null) {
      chapterList=(List)obj;
      chapterList.addCommand(
        new Command(getTitle(),Command.SCREEN,7));
      extraCommand=new Command(texts[1],Command.OK,1);
      addCommand(extraCommand);
      addCommand(new Command(texts[2],Command.BACK,2));
      append(texts[4]+'\n'+texts[5]);
      setCommandListener(this);
    }
    return false;
  }

  public void commandAction(Command c, Displayable d) {
    if (c.getCommandType()==Command.OK) {
      try {
        delete(0);
        append(texts[6]);
        // A true result means the midlet must exit before the platform serves the request, and
        // each outcome shows a different text. The OK command is removed only when no exception
        // occurs.
        if (midlet.platformRequest(texts[3])) {
          delete(0);
          append(texts[7]);
        } else {
          delete(0);
          append(texts[7]+'\n'+texts[8]);
        }
        removeCommand(extraCommand);
      } catch (Exception e) {
        delete(0); append(texts[9]+'\n'+texts[10]);
      }
    } else if (c.getCommandType()==Command.BACK) {
      // Back restores the intro text so the form starts fresh when opened again.
      delete(0); append(texts[4]+'\n'+texts[5]);
      Display.getDisplay(midlet).setCurrent(chapterList);
    }
  }

}
