package app.util;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import okio.Buffer;

public abstract class LineReader {

    // 十六进制数字映射
    public static final byte[] HEX_DIGITS;

    static {
        HEX_DIGITS = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 从源读取一行（直到 LF 或 CRLF）。
     *
     * @param buffer  源缓冲区
     * @param newline 换行符 LF 在源中的位置
     * @return 读取的行（不包括分隔符）
     */
    public static final String readLine(Buffer buffer, long newline) throws EOFException {
        // The newline > 0 check avoids reading index -1. For "ab\r\n", newline is 3, so 2 bytes
        // are read and 2 are skipped.
        if (newline > 0 && buffer.getByte(newline - 1) == (byte) '\r') {
            // 读取 \r\n 之前的内容，然后跳过 \r\n。
            String line = buffer.readString(newline - 1, StandardCharsets.UTF_8);
            buffer.skip(2L);
            return line;
        } else {
            // 读取 LF 之前的内容，然后跳过 LF。
            String line = buffer.readString(newline, StandardCharsets.UTF_8);
            buffer.skip(1L);
            return line;
        }
    }
}
