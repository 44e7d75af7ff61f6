package T;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** All tests in one MicroEmulator run; Exit ends the MIDlet and so comes last */
@RunWith(Suite.class)
@Suite.SuiteClasses({BookTest.class,KeysTest.class,ListTest.class,ExitTest.class})
public class ReaderSuite {
}
