package messages;

/** String joins for the browser's messages. */
public abstract class MessageFormatter {

    public static String concat(String first, String second) {
        return first + second;
    }
}
