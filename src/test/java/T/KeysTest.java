package T;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The reader's keys: moving, auto-scroll, bookmarks, search, book info and display keys */
public class KeysTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  /** Searches from the book through the search box */
  private static void search(String s) throws Exception {
    // '0' in the book opens the search box; its Search command runs it.
    Phone.key('0');
    ((TextBox)Phone.current(TextBox.class)).setString(s);
    Phone.command(ML.Text(6));
  }

  private static int number(String s,String after) {
    Matcher m=Pattern.compile(Pattern.quote(after)+"(\\d+)").matcher(s);
    assertTrue(s,m.find());
    return Integer.parseInt(m.group(1));
  }

  @Test
  public void keysMoveInTheChapterAndOnToTheNext() throws Exception {
    BS b=Phone.open(1);
    Phone.key('1');
    int[] top=Phone.page(b);
    Phone.key('9');
    int[] next=Phone.page(b);
    assertFalse(Arrays.equals(top,next));
    Phone.key('3');
    assertArrayEquals(top,Phone.page(b));
    // Key code -4 turns forward like 9.
    Phone.key(-4);
    assertArrayEquals(next,Phone.page(b));
    // The page command that the canvas has when not full screen turns a page too
    Phone.key('1');
    b.commandAction(new Command(ML.Text(16),Command.OK,1),b);
    assertArrayEquals(next,Phone.page(b));
    // -3 goes back to the top page, then 8 moves one line down.
    Phone.key(-3,'8');
    assertFalse(Arrays.equals(top,Phone.page(b)));
    Phone.key('2');
    assertArrayEquals(top,Phone.page(b));
    Phone.key('7');
    assertTrue(number(Phone.info(),"Line ")>0);
    Phone.key('1');
    assertArrayEquals(top,Phone.page(b));
    // On a page that starts with a '|' line, 4 and 6 shift it instead of changing the delay
    search("|  Log");
    int[] log=Phone.page(b);
    int t=I.t;
    Phone.key('6');
    assertFalse(Arrays.equals(log,Phone.page(b)));
    Phone.key('4');
    assertArrayEquals(log,Phone.page(b));
    assertEquals(t,I.t);
    // Past the last line the next chapter opens
    Phone.key('7','8');
    assertEquals(1,Phone.ml.ChapterList.getSelectedIndex());
    Phone.reading();
    assertTrue(number(Phone.info(),"Line ")==0);
    Phone.leave();
  }

  @Test
  public void fiveScrollsByItselfAndFourSixChangeTheDelay() throws Exception {
    BS b=Phone.open(1);
    Phone.key('1');
    I.t=1000;
    // Each 6 takes 100 ms off the delay and each 4 adds 100: 1000, then 900, then 1100.
    Phone.key('6');
    assertEquals(900,I.t);
    Phone.key('4','4');
    assertEquals(1100,I.t);
    I.t=100;
    // 100 ms is the lowest delay; 6 leaves it there.
    Phone.key('6');
    assertEquals(100,I.t);
    for (int smooth=0; smooth<=4; smooth+=4) {
      // Bit 0 keeps next-chapter-at-end and bit 2 switches smooth scrolling on or off.
      I.k=(byte)(1|smooth);
      // Smooth, 100 ms a page is less than a millisecond a pixel
      I.t=smooth>0 ? 100 : 300;
      Phone.key('5');
      assertTrue(turns(b,Phone.page(b)));
      Phone.key('5');
      // The wait lets a step already under way finish. The page must then stay still for 700 ms.
      Thread.sleep(500);
      int[] p=Phone.page(b);
      Thread.sleep(700);
      assertArrayEquals(p,Phone.page(b));
    }
    // The page key (819) turns the page at once, not after the delay
    I.k=1;
    // With a 65 s delay, no turn by itself can happen within the two seconds checked.
    I.t=65000;
    Phone.key('5');
    int[] p=Phone.page(b);
    Phone.key(819);
    assertTrue(turns(b,p));
    Phone.key('5');
    // Back to the default delay for later tests.
    I.t=10000;
    Phone.leave();
  }

  /** Whether the page differs from p within two seconds */
  private static boolean turns(BS b,int[] p) throws Exception {
    // 100 polls of 20 ms give the two seconds.
    for (int i=0; i<100; i++) {
      Thread.sleep(20);
      if (!Arrays.equals(p,Phone.page(b))) return true;
    }
    return false;
  }

  @Test
  public void bookmarksAreSetFoundAndKept() throws Exception {
    BS b=Phone.open(1);
    Phone.key('1');
    int[] top=Phone.page(b);
    search("Towards morning");
    int[] marked=Phone.page(b);
    // '*','1' sets bookmark 1 here, then '1' goes to the start.
    Phone.key('*','1','1');
    assertArrayEquals(top,Phone.page(b));
    Phone.key('#','1');
    assertArrayEquals(marked,Phone.page(b));
    // '*' '*' cancels, so the next 1 goes to the start and bookmark 1 stays
    Phone.key('*','*','1');
    assertArrayEquals(top,Phone.page(b));
    // After going to the bookmark, 9 turns a page; reopening the chapter must show that page.
    Phone.key('#','1','9');
    int[] left=Phone.page(b);
    Phone.leave();
    b=Phone.open(1);
    assertArrayEquals(left,Phone.page(b));
    Phone.key('#','1');
    assertArrayEquals(marked,Phone.page(b));
    Phone.leave();
    // Another font size in Settings: the bookmark is found again from its place in the text
    setFont(2);
    b=Phone.open(1);
    Phone.key('#','1');
    marked=Phone.page(b);
    Phone.key('1');
    search("Towards morning");
    assertArrayEquals(marked,Phone.page(b));
    Phone.leave();
    setFont(1);
  }

  private static void setFont(int size) throws Exception {
    Phone.command(ML.Text(2));
    ((ChoiceGroup)((Form)Phone.current(Form.class)).get(0)).setSelectedIndex(size,true);
    Phone.command(ML.Text(7));
  }

  @Test
  public void searchFindsTextPercentLineAndTheNextMatch() throws Exception {
    Phone.open(1);
    Phone.key('1');
    int lines=number(Phone.info(),"Lines ");
    search("lantern");
    int first=number(Phone.info(),"Line ");
    assertTrue(first>0);
    Phone.key('#','0');
    assertTrue(number(Phone.info(),"Line ")>first);
    search("#12");
    assertEquals(12,number(Phone.info(),"Line "));
    search("%50");
    assertEquals((lines-1)/2,number(Phone.info(),"Line "));
    search("no such words");
    assertEquals(ML.Text(11),((Alert)Phone.current(Alert.class)).getString());
    Phone.command("OK");
    Phone.reading();
    // A failed search leaves the place unchanged.
    assertEquals((lines-1)/2,number(Phone.info(),"Line "));
    Phone.key('0');
    // Back closes the search box without searching.
    Phone.command(ML.Text(7));
    Phone.reading();
    Phone.leave();
  }

  @Test
  public void infoKeyShowsLinePercentsCharactersAndDelay() throws Exception {
    Phone.open(2);
    Phone.key('1');
    String s=Phone.info();
    // Chapter 2 starts after the characters of chapter 1 in the book
    assertTrue(s,s.matches("(?s)"+Pattern.quote(ML.Text(13))+"\\d+:\\d\\d\nLine 0 \\(0%/[1-9]\\d%\\)\nLines \\d+ \\(\\d+ /\\d+ chars\\)\nTime left \\d+:\\d+:\\d+\n"
      +ML.Text(25)+":\n  "+I.t+" ms"));
    Phone.leave();
  }

  @Test
  public void displayKeysLayOutTheChapterAgain() throws Exception {
    BS b=Phone.open(1);
    Phone.key('1');
    int[] base=Phone.page(b);
    // Full screen, justify, bold, rotation (three steps) and font size (four steps)
    String[] keys={"f","j","b","r","s"}, back={"f","j","b","rr","sss"};
    for (int i=0; i<keys.length; i++) {
      Phone.key(keys[i].charAt(0));
      Phone.reading();
      assertFalse(keys[i],Arrays.equals(base,Phone.page(b)));
      for (char c : back[i].toCharArray()) {
        Phone.key(c);
        Phone.reading();
      }
      assertArrayEquals(keys[i],base,Phone.page(b));
    }
    Phone.leave();
  }
}
