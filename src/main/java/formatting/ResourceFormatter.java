package formatting;

/** Appends two parts to a builder and returns the whole text. */
public abstract class ResourceFormatter {

    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
