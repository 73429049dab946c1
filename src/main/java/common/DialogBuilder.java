package common;

/** The answer of a cloud call: its HTTP status and its body text. */
public final class DialogBuilder {
    public final int code;
    public final Object params;

    public DialogBuilder(int code, String body) {
        this.code = code;
        this.params = body;
    }
}
