package common;

/** The answer of a cloud call: its HTTP status and its body text. */
public final class CloudResponse {
    public final int code;
    public final String body;

    public CloudResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
