/*
 * Checks that debug messages reach the log only while the static debug switch is on. It also
 * checks that a logged throwable becomes an error entry under the image loader's tag, with its
 * message first and then its stack trace.
 */
package app.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void debugNeedsTheSwitchAndThrowablesLogTheirMessage() {
        Logger.logDebug("hidden %d", 1);
        Logger.setDebugEnabled(true);
        Logger.logDebug("shown %d", 2);
        Logger.logThrowable(new IllegalStateException("broken"));
        // Turned off again because the switch is static and would otherwise stay on for later
        // tests.
        Logger.setDebugEnabled(false);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ImageLoader.TAG);
        assertEquals(2, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("shown 2", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(1).msg.startsWith("broken\njava.lang.IllegalStateException: broken"));
    }
}
