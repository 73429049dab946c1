package callback;

/** Receives the result of a font request. */
public interface FontResultListener {
    void onResult(Object value);
}
