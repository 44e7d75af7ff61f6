package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The chapter list's jobs: title search, settings, about and readme, extra menu and splash */
public class ListTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  /**
   * The first command opens the search box from the list; the box's own command has the same label
   * and runs the search.
   */
  private static void searchTitles(String s) throws Exception {
    Phone.command(ML.Text(6));
    ((TextBox)Phone.current(TextBox.class)).setString(s);
    Phone.command(ML.Text(6));
  }

  @Test
  public void titleSearchSelectsTheFirstMatchOrAlerts() throws Exception {
    List l=Phone.ml.ChapterList;
    // Upper-case Cyrillic still selects chapter 2, whose title is in lower case, so title matching
    // ignores case.
    searchTitles("\u0421\u041a\u0410\u0417\u041a\u0410");
    assertSame(l,Phone.current(List.class));
    assertEquals(1,l.getSelectedIndex());
    searchTitles("lighthouse");
    assertEquals(0,l.getSelectedIndex());
    // An unknown title and an empty string both raise the not-found alert and leave the selection
    // on the last match, index 0.
    for (String s : new String[]{"no such title",""}) {
      searchTitles(s);
      assertEquals(ML.Text(11),((Alert)Phone.current(Alert.class)).getString());
      Phone.command("OK");
      Phone.current(List.class);
      assertEquals(0,l.getSelectedIndex());
    }
  }

  @Test
  public void settingsShowApplyAndAreReadAtTheNextStart() throws Exception {
    Phone.command(ML.Text(2));
    Form f=(Form)Phone.current(Form.class);
    // Form items by index: 0 font size, 2 another choice, 4 hyphenation, 5 text colour and 6
    // background colour, both in hex.
    assertEquals(I.f&3,((ChoiceGroup)f.get(0)).getSelectedIndex());
    assertEquals(I.c,((ChoiceGroup)f.get(4)).getSelectedIndex());
    assertEquals("0",((TextField)f.get(5)).getString());
    assertEquals("FFFFFF",((TextField)f.get(6)).getString());
    ((ChoiceGroup)f.get(0)).setSelectedIndex(2,true);
    ((ChoiceGroup)f.get(2)).setSelectedIndex(0,true);
    ((ChoiceGroup)f.get(4)).setSelectedIndex(0,true);
    ((TextField)f.get(5)).setString("800000");
    // Not a colour: the background stays as it was
    ((TextField)f.get(6)).setString("GG");
    Phone.command(ML.Text(7));
    Phone.current(List.class);
    // 6 is size 2 plus bit 2 (bold) of I.f.
    assertEquals(2|4,I.f);
    assertEquals(0,I.c);
    assertEquals(0x800000,I.r);
    assertEquals(0xffffff,I.b);
    // Leaving a chapter stores the settings and the chapter in record store $
    Phone.open(2);
    Phone.leave();
    // Resetting the fields before building a new BS shows that its constructor reads them back
    // from the store.
    I.f=1;
    I.c=1;
    I.r=0;
    BS b=new BS(Phone.ml);
    assertEquals(2|4,I.f);
    assertEquals(0,I.c);
    assertEquals(0x800000,I.r);
    // 1 is the zero-based index of chapter 2, opened above.
    assertEquals(1,b.chapter);
    I.f=1;
    I.c=1;
    I.r=0;
  }

  @Test
  public void aboutAndReadmeShowTheirTexts() throws Exception {
    Phone.command(ML.Text(3));
    assertEquals(ML.Text(43),Phone.text((Form)Phone.current(Form.class)));
    Phone.command(ML.Text(7));
    Phone.current(List.class);
    Phone.command(ML.Text(4));
    assertEquals(ML.Text(40)+ML.Text(41).trim()+ML.Text(42),Phone.text((Form)Phone.current(Form.class)));
    Phone.command(ML.Text(7));
    Phone.current(List.class);
  }

  @Test
  public void extraMenuRequestsTheCatalogue() throws Exception {
    Phone.command("More books");
    Form f=(Form)Phone.current(MenuExtend.class);
    String message="The catalogue of more books\nopens in the phone's browser.";
    assertEquals(message,Phone.text(f));
    Phone.command("Open");
    // MicroEmulator answers the request with false
    assertEquals("The catalogue was handed to the browser.\nIf the browser does not open, close the reader.",
      Phone.text(f));
    Phone.command("Back");
    Phone.current(List.class);
    assertEquals(message,Phone.text(f));
  }

  @Test
  public void splashShowsFirstAndFromItsCommand() throws Exception {
    assertTrue(Phone.first instanceof Splash);
    Phone.command(ML.Text(12));
    Phone.current(Splash.class);
    // Longer than the splash's 2 s start-up delay: opened from the command, it stays until a key
    // is pressed.
    Thread.sleep(2500);
    Phone.current(Splash.class);
    Phone.key('5');
    Phone.current(List.class);
  }
}
