/*
 * Checks the stop rule of StreamUtils.copyStream, how it handles a failing read, and that drain
 * closes the stream it is given.
 */
package app.imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtilsTest {
    private final byte[] data = new byte[1000];

    @Test
    public void copyHonoursAStopRequestOnlyBelow75Percent() {
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With 1000 bytes copied in 100-byte steps, the listener first asks to stop at 800, which
        // is past 75% (750), so the copy runs to the end and returns true.
        assertTrue(StreamUtils.copyStream(new ByteArrayInputStream(data), out, (cur, total) -> cur < 800, 100));
        assertArrayEquals(data, out.toByteArray());

        out.reset();
        // Here the stop request comes at 500, below 750, so copying ends there with 500 bytes
        // written and false returned.
        assertFalse(StreamUtils.copyStream(new ByteArrayInputStream(data), out, (cur, total) -> cur < 500, 100));
        assertEquals(500, out.size());
    }

    @Test
    public void readErrorEscapesUncheckedAndDrainCloses() {
        InputStream failing = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("boom"); }
        };
        assertThrows(IOException.class, () -> StreamUtils.copyStream(failing, new ByteArrayOutputStream(), null, 10));

        // A one-element array lets the anonymous subclass record that close was called.
        boolean[] closed = {false};
        StreamUtils.drain(new ByteArrayInputStream(data) {
            @Override public void close() { closed[0] = true; }
        });
        assertTrue(closed[0]);
    }
}
