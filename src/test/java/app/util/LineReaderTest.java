/*
 * Reads lines from an okio Buffer with LineReader.readLine, given the index of the next '\n'. Each
 * call consumes through the newline and returns the line without its terminator; bytes after the
 * last newline stay in the buffer.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineReaderTest {

    private static String next(Buffer buffer) throws Exception {
        // The caller finds the newline, so readLine receives its position and drops a '\r' right
        // before it.
        return LineReader.readLine(buffer, buffer.indexOf((byte) '\n'));
    }

    @Test
    public void readsACrlfLineThenAnLfLine() throws Exception {
        Buffer buffer = new Buffer().writeUtf8("ab\r\ncd\ne");
        assertEquals("ab", next(buffer));
        assertEquals("cd", next(buffer));
        assertEquals("e", buffer.readUtf8());
    }

    @Test
    public void emptyLinesLoneCrAndHexDigits() throws Exception {
        Buffer buffer = new Buffer().writeUtf8("\n\r\na\rb\n上传\nz");
        assertEquals("", next(buffer));
        assertEquals("", next(buffer));
        // A lone '\r' inside a line is kept; only one directly before '\n' is removed.
        assertEquals("a\rb", next(buffer));
        assertEquals("上传", next(buffer));
        assertEquals("z", buffer.readUtf8());
        assertEquals("0123456789abcdef", new String(LineReader.HEX_DIGITS, StandardCharsets.UTF_8));
    }
}
