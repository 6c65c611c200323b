/*
 * Encodes a string into a PDF417 BitMatrix with the ZXing PDF417 encoder. encode checks the format
 * and reads optional hints for compaction, dimensions, margin, error correction and character set.
 * It then hands off to encodeBarcode, which generates the code and rotates it when its orientation
 * does not match the requested box. encodeBarcode also picks the largest whole scale that fits,
 * and buildBitMatrix renders the result with the margin added on every side.
 */
package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * <p>Creates a PDF417 byte matrix for a String content.</p>
 */
public final class Pdf417Writer implements Writer {

    /**
     * Only bytes equal to 1 set a bit; any other value stays light. For example, 10 rows of 40
     * bytes with margin 30 give a matrix 100 wide and 70 tall.
     */
    private static BitMatrix buildBitMatrix(byte[][] mat, int margin) {
        // the matrix is surrounded by a margin on every side
        int rangeX = mat[0].length + 2 * margin;
        int rangeY = mat.length + 2 * margin;

        BitMatrix bitMatrix = new BitMatrix(rangeX, rangeY);

        bitMatrix.clear();

        // rows are written bottom-up
        int y = bitMatrix.getHeight() - margin - 1;
        for (int i = 0; i < mat.length; i++) {
            byte[] line = mat[i];
            for (int j = 0; j < mat[0].length; j++) {
                if (line[j] == 1)
                    bitMatrix.set(j + margin, y);
            }
            --y;
        }

        return bitMatrix;
    }

    /**
     * @return the barcode as a bit matrix with the given margin
     */
    private static BitMatrix encodeBarcode(PDF417 encoder, String code, int errorCorrectionLevel, int width, int height, int margin) throws WriterException {

        // Must run before getBarcodeMatrix, which reads the matrix this call builds.
        encoder.generateBarcodeLogic(code, errorCorrectionLevel);

        // The base rendering is 1 pixel wide and 4 high per module; it is used both to measure fit
        // and as the fallback output.
        byte[][] originalScale = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);

        boolean rotated = false;
        // Rotate exactly when box and base disagree in orientation: a tall box (height above
        // width) with a wide matrix, or a wide box with a tall matrix.
        if ((height > width) ^ (originalScale[0].length < originalScale.length)) {
            originalScale = rotateMatrix(originalScale);
            rotated = true;
        }

        // Integer division gives the largest whole factor per side. A base 100 wide and 80 tall in
        // a 400 by 160 box gives 4 and 2, so scale 2; a box smaller than the base gives 0, and the
        // base is used unscaled.
        int scaleX = width / originalScale[0].length;
        int scaleY = height / originalScale.length;

        int scale = Math.min(scaleX, scaleY);

        if (scale > 1) {
            // scale << 2 is scale times 4, keeping the 1:4 module ratio. The matrix is regenerated
            // from the encoder, so it must be rotated again.
            byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);

            if (rotated) {
                scaledMatrix = rotateMatrix(scaledMatrix);
            }

            return buildBitMatrix(scaledMatrix, margin);
        }

        return buildBitMatrix(originalScale, margin);
    }

    /**
     * Rotates 90 degrees clockwise: element (i, j) moves to row j, column y - i - 1, so a 2 by 3
     * matrix becomes 3 by 2.
     */
    private static byte[][] rotateMatrix(byte[][] matrix) {
        int x = matrix[0].length;
        int y = matrix.length;
        byte[][] rotatedMatrix = new byte[x][y];
        for (int i = 0; i < y; i++) {
            for (int j = 0; j < x; j++) {
                rotatedMatrix[j][y - i - 1] = matrix[i][j];
            }
        }
        return rotatedMatrix;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        // Null hints leave every default of the five-argument encode in place.
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                            Map<EncodeHintType, ?> hints) throws WriterException {
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }

        PDF417 encoder = new PDF417();

        // default margin and error correction level
        int margin = 30;
        int errorCorrectionLevel = 2;

        // Values are read through toString, so a String or a boxed value both work. An unparsable
        // value makes parseInt, Compaction.valueOf or Charset.forName throw an
        // IllegalArgumentException subtype.
        if (hints != null) {
            EncodeHintType encodeHint = EncodeHintType.PDF417_COMPACT;
            if (hints.containsKey(encodeHint)) {
                encoder.setCompact(Boolean.parseBoolean(hints.get(encodeHint).toString()));
            }

            EncodeHintType hint = EncodeHintType.PDF417_COMPACTION;
            if (hints.containsKey(hint)) {
                encoder.setCompaction(Compaction.valueOf(hints.get(hint).toString()));
            }

            hint = EncodeHintType.PDF417_DIMENSIONS;
            if (hints.containsKey(hint)) {
                // This hint is cast, not parsed, so it must be a Dimensions instance.
                Dimensions dimensions = (Dimensions) hints.get(hint);
                encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(),
                        dimensions.getMaxRows(), dimensions.getMinRows());
            }

            hint = EncodeHintType.MARGIN;
            if (hints.containsKey(hint)) {
                margin = Integer.parseInt(hints.get(hint).toString());
            }

            hint = EncodeHintType.ERROR_CORRECTION;
            if (hints.containsKey(hint)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(hint).toString());
            }

            hint = EncodeHintType.CHARACTER_SET;
            if (hints.containsKey(hint)) {
                encoder.setEncoding(Charset.forName(hints.get(hint).toString()));
            }
        }

        return encodeBarcode(encoder, contents, errorCorrectionLevel, width, height, margin);

    }
}
