package T;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start and reading a chapter */
public class BookTest {

  @BeforeClass
  public static void start() throws Exception {
    // Phone starts the MIDlet only once; every test class shares it.
    Phone.start();
  }

  @Test
  public void startListsTheTitles() throws Exception {
    List l=(List)Phone.current(List.class);
    assertEquals(2,l.size());
    assertEquals("Chapter 1. The Lighthouse",l.getString(0));
    // Title bytes 0xD1 0xEA ... map to Cyrillic letters from I.a
    assertEquals("Chapter 2. \u0421\u043a\u0430\u0437\u043a\u0430 \u043e \u0440\u044b\u0431\u0430\u043a\u0435",
      l.getString(1));
    assertEquals(0,l.getSelectedIndex());
  }

  @Test
  public void openingAChapterShowsItsText() throws Exception {
    BS b=Phone.open(1);
    // The scroll bar's colours appear only once a page replaces the loading screen.
    assertTrue(Phone.bar(b));
    // More than 2000 dark pixels means chapter text was drawn, not only the bar.
    assertTrue(Phone.ink(Phone.page(b))>2000);
    Phone.leave();
  }

  @Test
  public void damagedChapterShowsTheChecksumText() throws Exception {
    BS b=Phone.open(1);
    Phone.leave();
    // Test resource /9: a chapter whose checksum does not match its text
    b.ShowBook("9");
    Phone.reading();
    // The info form counts the characters shown: those of text 9
    String s=Phone.info();
    // Text 37 begins with " chars)", so this reads the character count just before it.
    assertTrue(s,s.contains("("+ML.Text(9).length()+ML.Text(37)));
    Phone.leave();
  }

  @Test
  public void shortAndWideTextsLayOut() throws Exception {
    BS b=Phone.open(1);
    Phone.leave();
    // Test resource /7: a chapter of one line, shown with the scroll bar
    b.ShowBook("7");
    Phone.reading();
    assertTrue(Phone.bar(b));
    Phone.leave();
    // Test resource /8: a '|' line of 151 characters, cut at 126, then "END" on the last line
    b.ShowBook("8");
    Phone.reading();
    b.findText("END");
    String s=Phone.info();
    // Text 15 begins with "%)", so "(100" means the search reached 100% of the chapter.
    assertTrue(s,s.contains("(100"+ML.Text(15)));
    Phone.leave();
  }

  @Test
  public void viewJustifiesAndDrawsStyleRuns() throws Exception {
    // Medium, not bold, so a bold run makes 'W' wider.
    I.f=1;
    SF v=new SF(Phone.ml,0,0,176,220);
    int plain=v.charWidth('W',5);
    // Bold from offset 4 up to 8, then plain
    v.readStyles(new ByteArrayInputStream(new byte[]{2,0, 4,0,0,Font.STYLE_BOLD, 8,0,0,0}));
    assertTrue(v.charWidth('W',5)>plain);
    assertEquals(plain,v.charWidth('W',8));
    assertEquals(plain,v.charWidth('W',-1));
    assertFalse(Arrays.equals(draw(v,"WWWW",false,4),draw(v,"WWWW",false,8)));
    // Justified, the line ends at the right margin (2 px) before the scroll bar (2 px)
    assertTrue(right(draw(v,"a b c",false,-1))<100);
    // The line starts at x 2 and must end 2 px before the bar at 174, so near 172. The 3 px slack
    // allows for blank columns at a glyph's side.
    assertTrue(right(draw(v,"a b c",true,-1))>=176-2-2-3);
    // Nothing is drawn over the scroll bar
    assertTrue(right(draw(v,"mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm",false,-1))<176-2);
    v.setSize();
    // setSize drops the style runs, so offset 5 is plain again.
    assertEquals(plain,v.charWidth('W',5));
  }

  private static int[] draw(SF v,String s,boolean justify,int ofs) {
    Image img=Image.createImage(176,20);
    Graphics g=img.getGraphics();
    g.setColor(0);
    v.drawString(g,s,2,0,justify,ofs);
    int[] p=new int[176*20];
    img.getRGB(p,0,176,0,0,176,20);
    return p;
  }

  private static int right(int[] p) {
    int r=-1;
    // A blue channel below 128 counts as ink; i%176 is the pixel's column.
    for (int i=0; i<p.length; i++) if ((p[i]&0xff)<128) r=Math.max(r,i%176);
    return r;
  }
}
