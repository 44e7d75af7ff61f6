package T;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the list; it ends the MIDlet, so it runs last (see ReaderSuite) */
public class ExitTest {

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
    I.t=4321;
    Phone.command(ML.Text(5));
    // The MIDlet context is gone once the MIDlet has ended.
    assertNull(MIDletBridge.getMIDletContext(Phone.ml));
    RecordStore rs=RecordStore.openRecordStore("$",false);
    byte[] data=rs.enumerateRecords(null,null,false).nextRecord();
    // The first two record bytes are the low 16 bits of I.t, little-endian; 4321 fits.
    assertEquals(4321,(data[0]&0xff)+((data[1]&0xff)<<8));
  }
}
