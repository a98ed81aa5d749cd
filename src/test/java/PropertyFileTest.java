import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The .info format as PropertyFile.load reads it from a resource: UTF-16LE
 * lines of key=value, keys trimmed and case-free, comments and short lines skipped, and what each
 * getter gives for a missing key or a list.
 */
public class PropertyFileTest {
  /**
   * Writes the text as UTF-16LE, with no byte order mark, next to the compiled test classes, so it
   * loads as the resource /t2test.info. The file is deleted as soon as the constructor returns or
   * throws, so the constructor must read it all.
   */
  static PropertyFile load(String text) throws Exception {
    // Needs the test classes on disk: a class inside a jar gives a URI that File cannot take.
    File root = new File(PropertyFileTest.class.getResource("/PropertyFileTest.class").toURI()).getParentFile();
    File file = new File(root, "t2test.info");
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-16LE"));
    out.close();
    try {
      return new PropertyFile("/t2test.info");
    } finally {
      file.delete();
    }
  }

  @Test
  public void keysValuesAndLines() throws Exception {
    PropertyFile p = load("# heading=skipped\r\n"
        + "  Player0.Name = 瑞克 \r\n" // CRLF; key and value trimmed, key case-free
        + "formula=a=b\n" // LF alone; the value keeps later '='
        + "no equals sign here\r\n"
        + "a=\r\n" // two characters: skipped
        + "ab=\r\n" // three: kept, empty value
        + "tips=读取时间较长$请稍等\r\n");
    assertEquals("瑞克", p.getString("player0.name"));
    assertEquals("瑞克", p.getString("PLAYER0.NAME"));
    assertEquals("a=b", p.getString("formula"));
    // A '#' line is skipped rather than read as the key "# heading".
    assertNull(p.getString("# heading"));
    assertNull(p.getString("a"));
    assertEquals("", p.getString("ab"));
    assertEquals("读取时间较长$请稍等", p.getString("tips"));
    assertEquals("9", load("first=1\r\nlast=9").getString("last")); // no line feed at the end
  }

  @Test
  public void numbersListsAndMissingKeys() throws Exception {
    PropertyFile p = load("n=42\r\nlist=3,-1,120\r\nwords=攻击,技能,物品,逃跑\r\nspaced=1, 2\r\n"
        + "trailing=1,\r\ntext=abc\r\n");
    assertEquals(42, p.getInt("n"));
    assertArrayEquals(new int[] {3, -1, 120}, p.getIntArray("list"));
    assertArrayEquals(new short[] {3, -1, 120}, p.getShortArray("list"));
    assertArrayEquals(new byte[] {3, -1, 120}, p.getByteArray("list"));
    assertArrayEquals(new String[] {"攻击", "技能", "物品", "逃跑"}, p.getStringArray("words"));
    assertArrayEquals(new String[] {"1", " 2"}, p.getStringArray("spaced")); // no trimming
    // A trailing comma gives a null last element, not an empty string.
    assertArrayEquals(new String[] {"1", null}, p.getStringArray("trailing"));
    try {
      p.getInt("text");
      fail("a word read as a number");
    } catch (NumberFormatException expected) {
    }
    // A missing key: null text, -1 numbers, and one-element {-1} lists (the callers test [0]).
    assertNull(p.getString("missing"));
    assertEquals(-1, p.getInt("missing"));
    assertArrayEquals(new String[] {"-1"}, p.getStringArray("missing"));
    assertArrayEquals(new int[] {-1}, p.getIntArray("missing"));
    assertArrayEquals(new short[] {-1}, p.getShortArray("missing"));
    assertArrayEquals(new byte[] {-1}, p.getByteArray("missing"));
    // A missing file gives an empty table, not an exception.
    PropertyFile none = new PropertyFile("/no-such-file.info");
    assertNull(none.getString("n"));
    assertEquals(-1, none.getInt("n"));
  }
}
