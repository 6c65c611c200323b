/*
 * Stream helpers. copyStream moves bytes in bufferSize chunks and reports to an optional
 * ProgressCallback that may stop it early, returning false in that case and true when it reaches
 * the end. drain reads a stream to its end and always closes it. IOExceptions from copying escape
 * unchecked through rethrowUnchecked.
 */
package app.imaging;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    public interface ProgressCallback {
        boolean shouldContinue(int current, int total);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
            }
        }
    }

    public static boolean copyStream(InputStream is, OutputStream os, ProgressCallback callback, int bufferSize) {
        try {
            int current = 0;
            // available() is only an estimate. When it gives 0 or less, a fixed total of 512000 is
            // used, so the progress division always has a positive divisor.
            int total = is.available();
            if (total <= 0) {
                total = 512000;
            }
            byte[] bytes = new byte[bufferSize];
            if (checkProgress(callback, current, total)) {
                return false;
            }

            int count;
            while ((count = is.read(bytes, 0, bufferSize)) != -1) {
                os.write(bytes, 0, count);
                current += count;
                if (checkProgress(callback, current, total)) {
                    return false;
                }
            }
            os.flush();
            return true;
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    public static void drain(InputStream in) {
        byte[] buffer = new byte[32768];
        try {
            while (true) {
                if (in.read(buffer, 0, buffer.length) == -1) {
                    break;
                }
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * A stop request is honoured only below 75% of total. For example, with total 1000, a refusal
     * at current 700 (70%) stops the copy, but at 800 the copy goes on.
     */
    private static boolean checkProgress(ProgressCallback callback, int current, int total) {
        if (callback != null && !callback.shouldContinue(current, total)) {
            final int percentageOfProgress = (current * 100 / total);
            return percentageOfProgress < 75;
        }
        return false;
    }

    // Lets a checked exception pass through without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
