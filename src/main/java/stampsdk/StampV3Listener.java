package stampsdk;

import com.pelderio.stamp.view.StampV3Button;

/**
 * Callbacks of StampV3Button (sound and touch stamper with OTP codes).
 */
public interface StampV3Listener {

    /**
     * StampV3MethodNormal is the only value, so every method argument below carries it.
     */
    enum StampV3Method {
        StampV3MethodNormal
    }

    void onStampStarted(StampV3Button button);

    /**
     * A recognized stamp arrives as a String code, not as a numeric id like StampListener's.
     */
    void onStampRecognized(StampV3Button button, String code, StampV3Method method);

    void onStampFailed(StampError error, StampV3Method method);
}
