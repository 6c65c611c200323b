/*
 * Checks AztecWriter output. A 200×200 request gives a 200-wide matrix with blank corners that
 * ZXing's AztecReader decodes back to the text. A 1×1 request keeps the code at its own size, and
 * any other format throws.
 */
package app.aztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

public class AztecWriterTest {

    @Test
    public void encodedCodeIsCenteredAndDecodesBackToTheText() throws Exception {
        BitMatrix m = new AztecWriter().encode("Stamp card 42", BarcodeFormat.AZTEC, 200, 200);
        assertEquals(200, m.getWidth());
        assertFalse(m.get(0, 0) || m.get(199, 199));
        // Adds a 20-pixel white border on each side as a quiet zone for the reader, so 200 becomes
        // a 240×240 image.
        int w = m.getWidth() + 40, h = m.getHeight() + 40;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean on = x >= 20 && y >= 20 && x < w - 20 && y < h - 20 && m.get(x - 20, y - 20);
                // Set modules become opaque black and all others opaque white, in ARGB.
                px[y * w + x] = on ? 0xFF000000 : 0xFFFFFFFF;
            }
        BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
        assertEquals("Stamp card 42", new AztecReader().decode(bmp).getText());
    }

    @Test
    public void smallAreaKeepsTheCodeSizeAndOtherFormatsAreRejected() {
        BitMatrix m = new AztecWriter().encode("x", BarcodeFormat.AZTEC, 1, 1);
        // When the requested area is smaller than the code, the matrix keeps the code's own
        // 15-module width instead of shrinking it.
        assertEquals(15, m.getWidth());
        assertThrows(IllegalArgumentException.class,
                () -> new AztecWriter().encode("x", BarcodeFormat.QR_CODE, 100, 100));
    }
}
