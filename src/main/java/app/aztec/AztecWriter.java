/*
 * Turns a string into an Aztec barcode image. encode reads the charset, error-correction
 * percentage and layer count from optional hints, defaulting to ISO-8859-1 and the Encoder's
 * defaults. encodeAztec turns the text into bytes and builds the symbol with the zxing Encoder.
 * renderMatrix then scales each module up to a square block centered in the requested size. The
 * four-argument encode passes null hints, so it always uses the defaults.
 */
package app.aztec;

import com.google.zxing.Writer;

import com.google.zxing.BarcodeFormat;

import com.google.zxing.EncodeHintType;

import com.google.zxing.aztec.encoder.Encoder;

import com.google.zxing.aztec.encoder.AztecCode;

import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * This object renders a Aztec {@link AztecCode} as a {@link BitMatrix}.
 */
public final class AztecWriter implements Writer {

    private static BitMatrix encodeAztec(String contents,
                                         BarcodeFormat format,
                                         int width,
                                         int height,
                                         Charset charset,
                                         int eccPercent,
                                         int layers) {
        // Other formats are rejected before any bytes are encoded.
        if(format != BarcodeFormat.AZTEC){
            throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
        }

        // Characters that the charset cannot represent are replaced by getBytes, so the choice of
        // charset decides what the symbol carries.
        byte[] bytes = contents.getBytes(charset);
        AztecCode aztec = Encoder.encode(bytes, eccPercent, layers);
        return renderMatrix(aztec, width, height);
    }

    /**
     * Takes "dense" Aztec matrix and sets pixels in a "fat" BitMatrix. The "fat" BitMatrix is the
     * "dense" version times a factor, which comes from the size of the output image.
     */
    private static BitMatrix renderMatrix(AztecCode dense, int width, int height

    ) {

        BitMatrix input = dense.getMatrix();
        if(input == null){
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        // A requested size smaller than the symbol is raised to the symbol's size, so each module
        // still gets at least one pixel.
        int outputWidth = Math.max(width, inputWidth);
        int outputHeight = Math.max(height, inputHeight);
        // Integer division gives one square block size for both axes. For example, a 23x23 symbol
        // in 200x100 gives min(8, 4) = 4.
        int block = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);

        // centered on output
        int blockLeft = (outputWidth - block * inputWidth) / 2;
        // Leftover pixels are split evenly. In the 200x100 example, blockLeft = (200 - 92) / 2 =
        // 54 and blockTop = (100 - 92) / 2 = 4.
        int blockTop = (outputHeight - block * inputHeight) / 2;
        BitMatrix result = new BitMatrix(outputWidth, outputHeight);
        for (int y = 0, blockYPos=blockTop; y< inputHeight; y++, blockYPos += block) {
            for (int x = 0, blockXPos = blockLeft; x< inputWidth; x++, blockXPos += block) {
                if(input.get(x, y)){
                    // Only set modules are painted; unset ones stay clear in the new matrix.
                    result.setRegion(blockXPos, blockYPos, block, block);
                }
            }
        }
        return result;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents,
                                      BarcodeFormat format,
                                      int width,
                                      int height,
                                      Map<EncodeHintType,?> hints) {
        // These defaults apply whenever hints is null or lacks a key.
        Charset charset = StandardCharsets.ISO_8859_1;
        int eccPercent = Encoder.DEFAULT_EC_PERCENT;
        int layers = Encoder.DEFAULT_AZTEC_LAYERS;
        if(hints != null){
            if(hints.containsKey(EncodeHintType.CHARACTER_SET)){
                // The hint value is read through toString, so a Charset object or a name string
                // both work. An unknown name throws from Charset.forName.
                charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
            }
            if(hints.containsKey(EncodeHintType.ERROR_CORRECTION)){
                // Integer or String values both parse here; a non-numeric value throws
                // NumberFormatException.
                eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if(hints.containsKey(EncodeHintType.AZTEC_LAYERS)){
                layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
            }
        }
        return encodeAztec(contents,format,width,height, charset, eccPercent, layers);
    }
}
