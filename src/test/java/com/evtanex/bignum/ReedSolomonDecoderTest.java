/*
 * Checks that ReedSolomonDecoder repairs damaged Data Matrix codewords. ZXing's encoder builds a
 * codeword set with its error correction, a few words are corrupted, and decode must return how
 * many it fixed and leave the array equal to the untouched set. The 26 passed to decode selects
 * the symbol format the codewords were made for.
 */
package com.evtanex.bignum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Data Matrix ECC 200 codewords, made by ZXing's encoder for the 12x26 symbol (format 26), corrected.
 */
@RunWith(RobolectricTestRunner.class)
public class ReedSolomonDecoderTest {

    /**
     * Encodes the fixed text with ECC200 error correction for the rectangular symbol looked up for
     * 16 data codewords. Each char of the returned string is one codeword, copied into an int
     * array. It is called twice per test, so one copy stays intact as the expected result.
     */
    private static int[] codewords() {
        String sCodewords = ErrorCorrection.encodeECC200("XONE DATA MATRIX", SymbolInfo.lookup(16, SymbolShapeHint.FORCE_RECTANGLE));
        int[] words = new int[sCodewords.length()];
        for (int i = 0; i < words.length; i++) {
            words[i] = sCodewords.charAt(i);
        }
        return words;
    }

    @Test
    public void decodeCorrectsTheWrongWords() {
        int[] expected = codewords();
        int[] words = codewords();
        // XOR with 0xFF changes every bit of a word, so each of the three positions is certainly
        // wrong.
        words[0] ^= 0xFF;
        words[9] ^= 0xFF;
        words[20] ^= 0xFF;
        // decode corrects in place and returns the count of corrected words, here the three that
        // were flipped.
        assertEquals(3, new ReedSolomonDecoder().decode(words, 26));
        assertArrayEquals(expected, words);
    }

    @Test
    public void decodeCorrectsWordsWhoseLocatorHasAZeroCoefficient() {
        int[] expected = codewords();
        int[] words = codewords();
        // Four words are corrupted this time, at positions 0, 1, 4 and 27, so that the error
        // locator has a zero coefficient. All four must still be found and fixed.
        for (int i : new int[]{0, 1, 4, 27}) {
            words[i] ^= 0xFF;
        }
        assertEquals(4, new ReedSolomonDecoder().decode(words, 26));
        assertArrayEquals(expected, words);
    }
}
