package T;

/**
 * Reader settings and screen texts, shared by ML and BS; BS keeps the settings in record store
 * "$".
 */
final class I {

  /** Auto-scroll delay in ms */
  static int t=10000;
  /** 0 = full screen */
  static int h=0;
  /** Background and text colours, 0xRRGGBB */
  static int b=0xffffff, r=0x000000;
  /** Margins: bits 0-3 top, 8-11 left and right, 16-19 extra line spacing */
  static int o=0x10202;
  /** Backlight: bit 0 while auto-scrolling, bit 1 while reading */
  static byte l=0;
  /** Hyphenation 0/1 */
  static byte c=1;
  /** Page-turn sound 0/1 */
  static byte v=0;
  /** Bits 0-1 font size, 2 bold, 3-4 rotation, 7 justify */
  static byte f=1;
  /**
   * Bit 0 next chapter at the end, 2 smooth scroll, 3 XOR-coded book, 4 background picture,
   * 5 clock without time-zone offset
   */
  static byte k=1;
  /** First and last letter that bytes 0xC0-0xFF map to */
  static char a='\u0410', j='\u044F';
  /** Screen texts, each ended by '|', read by ML.Text(n) */
  static String g=
    "Contents|Open|Settings|About|Readme|Exit|Search|Back|Loading...|"+
    "The chapter is damaged: its checksum does not match.|Searching...|Not found|Info|"+
    "Time |\nLine |%)\nLines |Page||Font|Small|Medium|Large|Monospace|Bold|"+
    "Backlight while reading|Auto-scroll|Backlight while auto-scrolling|Page-turn sound|"+
    "Smooth scrolling|Hyphenation|Off|On|Colours (text, background; hex)|||||"+
    " chars)\nTime left |This chapter cannot be read.|Justify|"+
    "Keys in the book:\n2/8, up/down: line\n3/9, left/right: page\n1: start, 7: end\n"+
    "5: auto-scroll on/off\n4/6: slower/faster, or shift wide lines\n"+
    "* 1-9: set bookmark, # 1-9: go to it\n0: search, # 0: search again\n|"+
    "  Right soft key: back to the contents.  |\nSettings are kept between starts.|"+
    "Bookshelf.example Reader\nReads the book in this MIDlet, chapter by chapter.|";

}
