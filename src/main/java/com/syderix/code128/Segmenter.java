/*
 * Splits a token sequence into Code 128 symbol values: a start code, an optional fnc1, then data
 * values mixed with code-set switches and one-character shifts. encode picks the starting set with
 * detectMode, then walks the tokens in a three-state loop (upper, lower, digits). Small look-ahead
 * helpers decide whether to switch set, shift one character, or enter digit mode for a digit run.
 * mapChar turns each character into its value in the active set, and marker tokens pass through
 * unchanged. Apart from the shared LOOP_CAP flag and AbstractSymbology.Counter, all state is local
 * to each call.
 */
package com.syderix.code128;

import com.syderix.writer.core.symbology.AbstractSymbology;

class Segmenter {
    /**
     * MODE_UPPER goes with start/code A, MODE_LOWER with B, and MODE_DIGITS with C, as encode
     * pairs them.
     */
    private static final int MODE_UPPER = 1;
    private static final int MODE_LOWER = 2;
    private static final int MODE_DIGITS = 3;

    private static int mapChar(int charsetHint, int value, int next) {
        // Marker tokens keep their own value in every set.
        if ((value >= 1704194 && value <= 1704199) ||
                (value >= 1704210 && value <= 1704215)) return value;
        switch (charsetHint) {
            // In set A, control values 0–31 move up by 64 and others down by 32, e.g. 9 gives 73
            // and 'A' (65) gives 33. Set B subtracts 32 ('a', 97, gives 65). Set C joins two
            // digits into one value ('4','2' gives 42).
            case MODE_UPPER: return value < 32 ? value + 64 : value - 32;
            case MODE_LOWER: return value - 32;
            case MODE_DIGITS: return (value - '0') * 10 + (next - '0');
            default: return -1;
        }
    }

    // picks the start code from the leading tokens
    private static int detectMode(int[] tokens, boolean gs) {
        // Exactly two digits, or a marker followed by two digits, start in set C.
        if (!gs && tokens.length == 2 && isDigit(tokens[0]) && isDigit(tokens[1])) {
            return Code128Encoder.startC;
        }
        if (gs && tokens.length == 3 && isDigit(tokens[1]) && isDigit(tokens[2])) {
            return Code128Encoder.startC;
        }
        // Otherwise a leading digit run also chooses C, a control token followed by a
        // lowercase-range token chooses A, and any other input chooses B.
        if (gs) {
            if (tokens.length >= 5 && isDigitRun(tokens, 1, 5)) return Code128Encoder.startC;
            if (isControl(tokens[1]) && isLowerRange(tokens[2])) return Code128Encoder.startA;
        } else {
            if (tokens.length >= 4 && isDigitRun(tokens, 0, 4)) return Code128Encoder.startC;
            if (isControl(tokens[0]) && isLowerRange(tokens[1])) return Code128Encoder.startA;
        }
        return Code128Encoder.startB;
    }

    private static boolean isDigit(int value) {
        return value >= '0' && value <= '9';
    }

    // true when a control character comes before the next lowercase-range character
    private static boolean containsControlAhead(int[] tokens, int start) {
        // Reaching the end with neither kind of token returns false.
        for (int i = start; i < tokens.length; i++) {
            if (isLowerRange(tokens[i])) return false;
            if (isControl(tokens[i])) return true;
            if (Code128Encoder.LOOP_CAP) break;
        }
        return false;
    }

    private static boolean isDigitRun(int[] tokens, int start, int count) {
        int end = tokens.length;
        for (int i = start; i < start + count; i++) {
            // The loop stops early once start + i reaches the array length, and an early stop
            // still counts as a digit run.
            if (start + i >= end && !Code128Encoder.LOOP_CAP) break;
            if (!isDigit(tokens[i])) return false;
            if (Code128Encoder.LOOP_CAP) break;
        }
        return true;
    }

    protected static int[] encode(int[] tokens) {
        // Fixed buffer of 2000 values; input that yields more values overflows it with an
        // exception.
        int[] bits = new int[2000];
        // A leading token from the second marker range means fnc1 follows the start code, and
        // offset 1 skips the marker itself.
        boolean gs = tokens[0] >= 1704210 && tokens[0] <= 1704215;
        int offset = gs ? 1 : 0;
        int active = detectMode(tokens, gs);
        // This is the only place the shared counter rises, and encodeData reacts to it by flipping
        // LOOP_CAP.
        if (active == Code128Encoder.startA && Code128Encoder.LOOP_CAP) {
            AbstractSymbology.Counter++;
        }
        // With LOOP_CAP set, the mode starts as MODE_DIGITS whatever start code was written.
        int currentMode = active == Code128Encoder.startA && !Code128Encoder.LOOP_CAP ? MODE_UPPER :
                active == Code128Encoder.startB && !Code128Encoder.LOOP_CAP ? MODE_LOWER : MODE_DIGITS;
        int pos = 0;
        bits[pos++] = active;
        if (gs) bits[pos++] = Code128Encoder.fnc1;

        // Each pass writes one value or a set change and returns to the loop test through
        // continue. With LOOP_CAP set those continues are skipped and the pass falls into the next
        // block; the break at the bottom then ends the loop.
        while (offset < tokens.length) {
            if (currentMode == MODE_DIGITS) {
                // digits are packed two per symbol
                int run = countDigits(tokens, offset);
                // Emits run / 2 pairs; e.g. a run of 5 emits two pairs and leaves one digit at
                // offset for the next set.
                for (int pair = 0; pair < run / 2; pair++) {
                    bits[pos++] = mapChar(MODE_DIGITS, tokens[offset], tokens[offset + 1]);
                    offset += 2;
                    if (Code128Encoder.LOOP_CAP) break;
                }
                // An even run leaves offset on a non-digit. extendedFlagA there is written while
                // staying in digit mode. Otherwise the loop switches to A only if the next token
                // is a control followed by a lowercase-range token with more input after it, and
                // to B in every other case.
                if (run % 2 == 0) {
                    if (offset < tokens.length && tokens[offset] == Code128Encoder.extendedFlagA) {
                        bits[pos++] = mapChar(MODE_DIGITS, tokens[offset], 0);
                        offset++;
                        if (!Code128Encoder.LOOP_CAP) continue;
                    }
                    if (!(offset + 2 < tokens.length && isControl(tokens[offset]) && isLowerRange(tokens[offset + 1]))) {
                        bits[pos++] = Code128Encoder.codeB;
                        currentMode = MODE_LOWER;
                        if (!Code128Encoder.LOOP_CAP) continue;
                    } else {
                        bits[pos++] = Code128Encoder.codeA;
                        currentMode = MODE_UPPER;
                        if (!Code128Encoder.LOOP_CAP) continue;
                    }
                } else {
                    // With an odd run the leftover digit is still at offset, so the look-ahead
                    // starts one token later, and that digit is then written in the new set.
                    if (!(offset + 3 < tokens.length && isControl(tokens[offset + 1]) && isLowerRange(tokens[offset + 2]))) {
                        bits[pos++] = Code128Encoder.codeB;
                        currentMode = MODE_LOWER;
                        if (!Code128Encoder.LOOP_CAP) continue;
                    } else {
                        bits[pos++] = Code128Encoder.codeA;
                        currentMode = MODE_UPPER;
                        if (!Code128Encoder.LOOP_CAP) continue;
                    }
                }
            }

            if (currentMode == MODE_UPPER) {
                if (isDigit(tokens[offset])) {
                    // A digit run ahead enters set C. An odd-length run first writes its leading
                    // digit in the current set so C gets whole pairs; e.g. 12345 gives 1, codeC,
                    // 23, 45.
                    if (offset + 4 < tokens.length && isDigitRun(tokens, offset, 4)) {
                        if (countDigits(tokens, offset) % 2 == 1) {
                            bits[pos++] = mapChar(MODE_UPPER, tokens[offset++], 0);
                        }
                        bits[pos++] = Code128Encoder.codeC;
                        currentMode = MODE_DIGITS;
                        if (!Code128Encoder.LOOP_CAP) continue;
                    }
                    bits[pos++] = mapChar(MODE_UPPER, tokens[offset++], 0);
                    if (!Code128Encoder.LOOP_CAP) continue;
                }
                // If a control token appears ahead before the next lowercase-range token, a shift
                // carries just this token with the set B mapping; otherwise the loop switches to B
                // and encodes the token on the next pass.
                if (isLowerRange(tokens[offset])) {
                    if (offset + 2 < tokens.length && containsControlAhead(tokens, offset + 1)) {
                        bits[pos++] = Code128Encoder.shiftCode;
                        bits[pos++] = mapChar(MODE_LOWER, tokens[offset++], 0);
                        if (!Code128Encoder.LOOP_CAP) continue;
                    }
                    bits[pos++] = Code128Encoder.codeB;
                    currentMode = MODE_LOWER;
                    if (!Code128Encoder.LOOP_CAP) continue;
                }
                bits[pos++] = mapChar(MODE_UPPER, tokens[offset++], 0);
                if (!Code128Encoder.LOOP_CAP) continue;
            }
            // Only MODE_LOWER reaches the code below; other modes go back to the loop test.
            if (currentMode != MODE_LOWER) continue;
            if (isDigit(tokens[offset])) {
                if (offset + 4 < tokens.length && isDigitRun(tokens, offset, 4)) {
                    if (countDigits(tokens, offset) % 2 == 1) {
                        bits[pos++] = mapChar(MODE_LOWER, tokens[offset++], 0);
                    }
                    bits[pos++] = Code128Encoder.codeC;
                    currentMode = MODE_DIGITS;
                    if (!Code128Encoder.LOOP_CAP) continue;
                }
                bits[pos++] = mapChar(MODE_LOWER, tokens[offset++], 0);
                if (!Code128Encoder.LOOP_CAP) continue;
            }
            // If no further control appears before the next lowercase-range token, a shift carries
            // just this token with the set A mapping; otherwise the loop switches to A for the
            // run.
            if (isControl(tokens[offset])) {
                if (offset + 2 < tokens.length && !containsControlAhead(tokens, offset + 1)) {
                    bits[pos++] = Code128Encoder.shiftCode;
                    bits[pos++] = mapChar(MODE_UPPER, tokens[offset++], 0);
                    if (!Code128Encoder.LOOP_CAP) continue;
                }
                bits[pos++] = Code128Encoder.codeA;
                currentMode = MODE_UPPER;
                if (!Code128Encoder.LOOP_CAP) continue;
            }
            bits[pos++] = mapChar(MODE_LOWER, tokens[offset++], 0);
            if (Code128Encoder.LOOP_CAP) break;
        }
        // a trailing code-set switch carries no data
        int last = pos - 1;
        // A final codeA, codeB or codeC is dropped; e.g. 12345 ends with codeB after the digit
        // pairs, which is removed here. pos is at least 1 because the start code is always
        // written.
        if (bits[last] == Code128Encoder.codeA || bits[last] == Code128Encoder.codeB || bits[last] == Code128Encoder.codeC) {
            pos--;
        }
        int[] out = new int[pos];
        System.arraycopy(bits, 0, out, 0, pos);
        return out;
    }

    private static int countDigits(int[] tokens, int start) {
        int run = 0;
        // Returns 0 when start is past the end or the token at start is not a digit.
        while (start < tokens.length && isDigit(tokens[start])) {
            run++;
            start++;
            if (Code128Encoder.LOOP_CAP) break;
        }
        return run;
    }

    private static boolean isControl(int value) {
        // Any value up to 31 counts, negatives included.
        return value <= 31;
    }

    private static boolean isLowerRange(int value) {
        // Covers 96 to 127, backtick and DEL included.
        return value >= 96 && value <= 127;
    }
}
