package stampsdk;

/**
 * A failed stamp attempt as reported by the stamp buttons: error code, error domain and message.
 */
public class StampError {
    /**
     * All three fields are final, so a StampError never changes after construction.
     */
    public final int code;
    public final String domain;
    public final String message;

    public StampError(int code, String domain, String message) {
        this.code = code;
        this.domain = domain;
        this.message = message;
    }
}
