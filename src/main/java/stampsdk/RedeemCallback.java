package stampsdk;

import com.pelderio.stamp.view.StampV3Button;

/**
 * Callbacks of StampV3Button (sound and touch stamper with OTP codes).
 */
public interface RedeemCallback {

    enum RedeemError {
        StampV3MethodNormal
    }

    void onStampStarted(StampV3Button button);

    void onStampRecognized(StampV3Button button, String code, RedeemError error);

    void onStampFailed(RedeemRequest request, RedeemError error);
}
