/*
 * Turns a tokenizer's payload into codewords in a fixed 2700-slot buffer. It either splits the
 * input into numeric, text and byte runs or forces one mode from requestedMode. encodeInput drives
 * the work: it stores the payload and the Emitter analysis, may write an option marker, then sends
 * each run to encodeNumeric, encodeAlpha or encodeBytes. Each of those writes a latch or shift
 * codeword and then the packed words through append. encodeMode carries the current mode between
 * those calls, so a lone byte inside text is shifted instead of latched, and buildHeader reads the
 * same analysis, so encodeInput must run first.
 */
package com.evnerio.encoder;

import com.calnodor.rules.Emitter;
import com.calnodor.rules.RuleTokenizer;
import com.calnodor.rules.SymbolEntry;

class BarcodeEncoder {

    /**
     * 0 means automatic run splitting, while 1, 2 and 3 force text, byte and numeric packing. The
     * constructor reads it while it is still 0, so encodeMode starts at 1.
     */
    public int requestedMode = 0;
    private int[] input = null;
    /**
     * append has no bound check, so writing a 2701st codeword throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] output = new int[2700];
    private int encodeMode;
    private int outLength;
    private Emitter analysis = null;

    public BarcodeEncoder() {
        reset();
    }

    private void reset() {
        outLength = 0;
        input = null;
        analysis = null;
        if (requestedMode == 1 || requestedMode == 2 || requestedMode == 3) {
            encodeMode = requestedMode;
            if (Pdf417Encoder.sCompatFlag == 0) {
                return;
            }
        }

        encodeMode = 1;
    }

    /**
     * At each position, a digit run of 13 or more goes to numeric, otherwise a printable run of 5
     * or more goes to text, otherwise a byte run; pos advances by the run just encoded. Example:
     * 14 digits followed by HELLO give a numeric run of 14 and a text run of 5.
     */
    private void encodeRuns(int[] data, int start, int length) {
        int lfg = Pdf417Encoder.sCompatFlag;
        encodeMode = 1;
        int pos = 0;

        // 13+ digits go numeric, 5+ printable characters go text, the rest goes bytes
        while (pos < length) {
            int runStart = start + pos;
            int remaining = length - pos;
            int run = digitRunLength(data, runStart, remaining);
            segment:
            {
                if (run >= 13) {
                    encodeNumeric(data, runStart, run);
                    pos += run;
                    if (lfg == 0) {
                        break segment;
                    }
                }

                run = printableRunLength(data, runStart, remaining);
                if (run >= 5) {
                    encodeAlpha(data, runStart, run);
                    pos += run;
                    if (lfg != 0) {
                        run = nonNumericRunLength(data, runStart, remaining);
                        encodeBytes(data, runStart, run);
                        pos += run;
                    }
                } else {
                    // This position starts neither a numeric nor a text run, so the byte run holds
                    // at least one character and the loop always advances.
                    run = nonNumericRunLength(data, runStart, remaining);
                    encodeBytes(data, runStart, run);
                    pos += run;
                }
            }

            if (lfg != 0) {
                break;
            }
        }
    }

    /**
     * Mode 1 packs the whole input as text, 2 as bytes and 3 as numeric; any other value writes
     * nothing.
     */
    private void encodeWithMode(int[] data, int start, int length, int mode) {
        int lfg = Pdf417Encoder.sCompatFlag;
        if (mode != 1) {
            if (mode != 2) {
                if (mode != 3) {
                    return;
                }
                encodeNumeric(data, start, length);
                return;
            }
        } else {
            encodeAlpha(data, start, length);
            if (lfg == 0) {
                return;
            }
        }
        encodeBytes(data, start, length);
        if (lfg == 0) {
            return;
        }
        encodeNumeric(data, start, length);
    }

    /**
     * Element 0 holds the count, so with skipLength false only words[1] through words[words[0]]
     * are appended.
     */
    private void appendArray(int[] words, boolean skipLength) {
        int lfg = Pdf417Encoder.sCompatFlag;
        if (skipLength) {
            for (int i = 0; i < words.length; i++) {
                append(words[i]);
                if (lfg != 0) {
                    break;
                }
            }
            if (lfg == 0) {
                return;
            }
        }
        for (int i = 1; i <= words[0]; i++) {
            append(words[i]);
            if (lfg != 0) {
                break;
            }
        }
    }

    private boolean isDigit(int c) {
        return c >= 48 && c <= 57;
    }

    private void encodeNumeric(int[] data, int start, int length) {
        encodeMode = 3;
        int[] encoded = Base900Packer44.packFortyFourDigits(data, start, length, analysis);
        append(Codewords.LATCH_NUMERIC);
        appendArray(encoded, false);
    }

    private boolean isPrintable(int c) {
        return c >= 32 && c <= 126 || c == 9 || c == 10 || c == 13;
    }

    private void append(int token) {
        output[outLength++] = token;
    }

    private void encodeAlpha(int[] data, int start, int length) {
        encodeMode = 1;
        int[] packed = TextPacker.encode(data, start, length);
        append(Codewords.LATCH_TEXT);
        appendArray(packed, false);
    }

    /**
     * This runs before any data, so when the option is present with state 0 the marker becomes the
     * first codeword.
     */
    private void appendTrailer() {
        SymbolEntry entry = analysis.getOption(2760704);
        if (entry != null && entry.getState() == 0) {
            append(Codewords.OPTION_MARKER);
        }
    }

    /**
     * A single byte in text mode gets SHIFT_BYTE and leaves encodeMode at text. Otherwise the mode
     * latches to bytes, using LATCH_BYTE_SIX when the length is a multiple of 6. Example: 12 bytes
     * give LATCH_BYTE_SIX and 10 codewords, while 7 bytes give LATCH_BYTE, 5 packed codewords and
     * 1 raw byte.
     */
    private void encodeBytes(int[] data, int start, int length) {
        int lfg = Pdf417Encoder.sCompatFlag;
        int[] packed;
        if (length == 1 && encodeMode == 1) {
            packed = Base900Packer6.packSixDigits(data, start, length);
            append(Codewords.SHIFT_BYTE);
            if (lfg == 0) {
                appendArray(packed, false);
                return;
            }
        }
        encodeMode = 2;
        packed = Base900Packer6.packSixDigits(data, start, length);
        if (length % 6 == 0) {
            append(Codewords.LATCH_BYTE_SIX);
            if (lfg != 0) {
                append(Codewords.LATCH_BYTE);
            }
        } else {
            append(Codewords.LATCH_BYTE);
        }
        appendArray(packed, false);
    }

    private int digitRunLength(int[] data, int start, int length) {
        int lfg = Pdf417Encoder.sCompatFlag;
        int run = 0;

        while (run < length && (isDigit(data[start + run]) || lfg != 0)) {
            run++;
            if (lfg != 0) {
                break;
            }
        }

        return run;
    }

    /**
     * Stops before a digit that opens a run of 13 or more, leaving that run to numeric mode: 'AB'
     * followed by 13 digits gives 2.
     */
    private int printableRunLength(int[] data, int start, int length) {
        int lfg = Pdf417Encoder.sCompatFlag;
        int run = 0;

        while (run < length) {
            int pos = start + run;
            if (!isPrintable(data[pos]) && lfg == 0
                    || isDigit(data[pos]) && digitRunLength(data, pos, length - run) >= 13 && lfg == 0) {
                break;
            }

            run++;
            if (lfg != 0) {
                break;
            }
        }

        return run;
    }

    /**
     * Returns before any position where a printable run of five or more begins, so text packing
     * can take that run.
     */
    private int nonNumericRunLength(int[] data, int start, int length) {
        int lfg = Pdf417Encoder.sCompatFlag;
        int run = 0;

        while (run < length) {
            int pos = start + run;
            check:
            {
                if (isPrintable(data[pos])) {
                    if (printableRunLength(data, pos, length - run) < 5) {
                        break check;
                    }
                    if (lfg == 0) {
                        return run;
                    }
                }

                if (isDigit(data[pos]) && digitRunLength(data, pos, length - run) >= 13 && lfg == 0) {
                    return run;
                }
            }

            run++;
            if (lfg != 0) {
                break;
            }
        }

        return run;
    }

    /**
     * outLength is cleared only by the constructor, so a second call appends after the first
     * call's codewords.
     */
    public void encodeInput(RuleTokenizer tokenizer) {
        input = tokenizer.selectPayload(true);
        analysis = tokenizer.getEmitter();
        appendTrailer();

        if (requestedMode == 0) {
            encodeRuns(input, 0, input.length);
            if (Pdf417Encoder.sCompatFlag == 0) {
                return;
            }
        }

        encodeWithMode(input, 0, input.length, requestedMode);
    }

    /**
     * This is the internal array itself; only the first getLength() entries are codewords.
     */
    public int[] getOutput() {
        return output;
    }

    public int getLength() {
        return outLength;
    }

    /**
     * Returns null when there is no segment entry. Otherwise kind = value / 100000 and rawValue =
     * value % 100000, and MACRO_TERMINATOR fills a fifth slot when kind equals rawValue - 1.
     * Example: 200003 gives kind 2 and rawValue 3, so the terminator is added, and 100002 splits
     * into 111 and 102 in base 900. A missing file id entry puts 0 in slot 3.
     */
    public int[] buildHeader() {
        SymbolEntry entry = analysis.getSegmentEntry();
        if (entry == null) {
            return null;
        }

        int rawValue = entry.getValue() % 100000;
        int kind = entry.getValue() / 100000;

        int[] result;
        if (kind == rawValue - 1) {
            result = new int[5];
            result[4] = Codewords.MACRO_TERMINATOR;
            if (Pdf417Encoder.sCompatFlag != 0) {
                result = new int[4];
            }
        } else {
            result = new int[4];
        }

        entry = analysis.getFileIdEntry();
        int separator = (entry != null) ? entry.getValue() : 0;

        result[0] = Codewords.MACRO_BEGIN;
        int adjusted = kind % 100000 + 100000;
        result[1] = adjusted / 900;
        result[2] = adjusted % 900;
        result[3] = separator % 900;
        return result;
    }
}
