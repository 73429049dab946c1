package format;

/** String joins for the record counts. */
public abstract class MessageFormatter {

    public static String format(String before, int count, String after) {
        return before + count + after;
    }
}
