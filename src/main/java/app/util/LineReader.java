package app.util;

import c3.f_2;

public abstract class LineReader {

    // 十六进制数字映射
    public static final byte[] HEX_DIGITS;

    static {
        byte[] bytes = "0123456789abcdef".getBytes(r2.a_2.a);
        HEX_DIGITS = bytes;
    }

    /**
     * 从源读取一行（直到 LF 或 CRLF）。
     *
     * @param buffer  源缓冲区
     * @param newline 换行符 LF 在源中的位置
     * @return 读取的行（不包括分隔符）
     */
    public static final String readLine(f_2 buffer, long newline) {
        // The newline > 0 check avoids reading index -1. For "ab\r\n", newline is 3, so 2 bytes
        // are read and 2 are skipped.
        if (newline > 0 && buffer.z(newline - 1) == (byte) '\r') {
            // 读取 \r\n 之前的内容，然后跳过 \r\n。
            String line = buffer.C(newline - 1, r2.a_2.a);
            buffer.f(2L);
            return line;
        } else {
            // 读取 LF 之前的内容，然后跳过 LF。
            String line = buffer.C(newline, r2.a_2.a);
            buffer.f(1L);
            return line;
        }
    }
}
