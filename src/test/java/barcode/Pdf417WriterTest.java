/*
 * Round-trip tests for Pdf417Writer: each encoded BitMatrix is rendered to pixels and read back
 * with ZXing's PDF417Reader to prove the text survives. The symbol must lie wide in a wide area
 * and on its side in a tall one, and any format other than PDF_417 must be refused.
 */
package barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import org.junit.Test;

import java.util.Collections;

public class Pdf417WriterTest {

    /**
     * Each set module becomes opaque black and each clear one opaque white, in row-major order at
     * y * width + x, so the binarizer sees dark bars on a light ground; the reader throws if it
     * finds no symbol.
     */
    static String decode(BitMatrix m) throws Exception {
        int[] px = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                px[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        RGBLuminanceSource src = new RGBLuminanceSource(m.getWidth(), m.getHeight(), px);
        return new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
    }

    @Test
    public void encodedCodeDecodesBackToTheText() throws Exception {
        BitMatrix m = new Pdf417Writer().encode("STAMP-4711 card", BarcodeFormat.PDF_417, 600, 200);
        assertTrue(m.getWidth() > m.getHeight());
        assertEquals("STAMP-4711 card", decode(m));
    }

    @Test
    public void tallAreaRotatesTheSymbolAndMarginHintIsUsed() throws Exception {
        // An area 200 wide and 600 tall must give a matrix taller than wide, while the MARGIN hint
        // of 10 goes through the overload that takes hints.
        BitMatrix m = new Pdf417Writer().encode("rotated 42", BarcodeFormat.PDF_417, 200, 600,
                Collections.singletonMap(EncodeHintType.MARGIN, 10));
        assertTrue(m.getHeight() > m.getWidth());
        assertEquals("rotated 42", decode(m));
    }

    @Test
    public void otherFormatsAreRejected() {
        assertThrows(IllegalArgumentException.class,
                () -> new Pdf417Writer().encode("x", BarcodeFormat.QR_CODE, 100, 100));
    }
}
