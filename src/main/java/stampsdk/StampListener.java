/*
 * Callbacks a StampButton makes when an attempt starts, fails with a StampError, or is detected
 * with its stamp id.
 */
package stampsdk;

import com.pelderio.stamp.view.StampButton;

/**
 * Callbacks of StampButton (touch-pattern stamper, v2/v3 decoders).
 */
public interface StampListener {

    enum StampMethod {
        StampMethodStamper
    }

    void onStampStarted(StampButton button);

    void onStampFailed(StampError error, StampMethod method);

    void onStampDetected(StampButton button, long stampId, StampMethod method);
}
