/*
 * Builds a QR-style bit stream from the tokenizer payload. encode stores the payload and emitter,
 * then writes an ECI header when one exists and a 4-bit 5 when the settings are split. With
 * encodingMode 0 it writes successive segments chosen by run counters; otherwise it writes one
 * segment over all codes. A 4-bit 0 terminator follows. The run counters share currentMode, each
 * setting it when its run ends to pick the next segment kind. All bits go into one BitWriter,
 * which getBits reads back as bytes.
 */
package com.syderix.qr;

import com.calnodor.rules.Emitter;
import com.calnodor.rules.RuleTokenizer;
import com.calnodor.rules.SymbolEntry;

class QrEncoder {

    /**
     * In both encodeWithMode and encodeAuto, mode 1 writes an alphanumeric segment, 2 a byte
     * segment, 3 a numeric segment and 4 a Kanji segment. MODE_BYTE_SHORT and MODE_BYTE share the
     * value 4.
     */
    private static final int MODE_NUMERIC = 1;
    private static final int MODE_ALPHANUMERIC = 2;
    private static final int MODE_BYTE_SHORT = 4;
    private static final int MODE_KANJI = 3;
    private static final int MODE_BYTE = 4;
    private static final int MODE_TERMINATOR = 0;
    private static final int MODE_ECI = 7;
    private static final int MODE_FNC1_FIRST = 5;
    private static final int MODE_FNC1_SECOND = 8;
    private static final int MODE_STRUCTURED_APPEND = 9;

    /**
     * encodingMode 0 selects automatic segmentation. version picks the count-field widths, which
     * are nonzero only for versions 1..40.
     */
    public int encodingMode = 0;
    public int version = 1;

    private BitWriter bitWriter;
    private int[] inputCodes;
    private int currentMode;
    private Emitter eciTable;

    public QrEncoder() {
        bitWriter = new BitWriter();
        reset();
    }

    /**
     * Returns the count-field width for the version groups 1–9, 10–26 and 27–40. Other versions or
     * modes give 0, and a count written in 0 bits writes nothing.
     */
    private int getCharCountBits(int mode) {
        if (this.version >= 1 && this.version <= 9) {
            if (mode == MODE_KANJI) return 10;
            if (mode == MODE_NUMERIC) return 9;
            if (mode == MODE_ALPHANUMERIC) return 8;
            if (mode == MODE_BYTE) return 8;
        } else if (this.version >= 10 && this.version <= 26) {
            if (mode == MODE_KANJI) return 12;
            if (mode == MODE_NUMERIC) return 11;
            if (mode == MODE_ALPHANUMERIC) return 16;
            if (mode == MODE_BYTE) return 10;
        } else if (this.version >= 27 && this.version <= 40) {
            if (mode == MODE_KANJI) return 14;
            if (mode == MODE_NUMERIC) return 13;
            if (mode == MODE_ALPHANUMERIC) return 16;
            if (mode == MODE_BYTE) return 12;
        }
        return 0;
    }

    /**
     * Only the constructor calls this, while encodingMode is still 0, so currentMode starts as
     * MODE_NUMERIC. Setting encodingMode later does not rerun it.
     */
    private void reset() {
        this.bitWriter.reset();
        this.inputCodes = null;
        this.eciTable = null;

        if (this.encodingMode == MODE_NUMERIC || this.encodingMode == MODE_ALPHANUMERIC ||
                this.encodingMode == MODE_KANJI || this.encodingMode == MODE_BYTE) {
            this.currentMode = this.encodingMode;
            if (!QrBarcode.toggled) return;
        }
        this.currentMode = MODE_NUMERIC;
    }

    /**
     * Writes indicator 1 and a count sized by the MODE_KANJI widths (10, 12 or 14 bits), then the
     * digit groups from NumericEncoder.
     */
    private void appendNumericSegment(int[] data, int offset, int length) {
        this.bitWriter.appendBits(MODE_NUMERIC, 4);
        this.bitWriter.appendBits(length, getCharCountBits(MODE_KANJI));
        NumericEncoder.appendNumericGroups(data, offset, length, this.bitWriter);
    }

    /**
     * Writes indicator 2 and a count sized by the MODE_NUMERIC widths (9, 11 or 13 bits). In
     * extended mode, codes in 1704210..1704215 are left out of the count. With toggled set, a
     * second count carrying the full length follows.
     */
    private void appendAlphanumericSegment(int[] data, int offset, int length, boolean allowExtended) {
        boolean looper = QrBarcode.toggled;
        this.bitWriter.appendBits(MODE_ALPHANUMERIC, 4);

        if (allowExtended) {
            int extCount = 0;
            for (int i = 0; i < length; i++) {
                int idx = offset + i;
                if (data[idx] >= 1704210 && data[idx] <= 1704215) {
                    extCount++;
                }
                if (looper) break;
            }
            this.bitWriter.appendBits(length - extCount, getCharCountBits(MODE_NUMERIC));
            if (looper) {
                this.bitWriter.appendBits(length, getCharCountBits(MODE_NUMERIC));
            }
        } else {
            this.bitWriter.appendBits(length, getCharCountBits(MODE_NUMERIC));
        }

        AlphanumericEncoder.encodeAlphanumeric(data, offset, length, this.bitWriter, allowExtended);
    }

    /**
     * Writes indicator 8 and a count sized by the MODE_BYTE widths (8, 10 or 12 bits), then 13
     * bits per code.
     */
    private void appendKanjiSegment(int[] data, int offset, int length) {
        this.bitWriter.appendBits(8, 4); // Kanji mode
        this.bitWriter.appendBits(length, getCharCountBits(MODE_BYTE));
        KanjiEncoder.appendKanji(data, offset, length, this.bitWriter);
    }

    /**
     * Writes indicator 4 and a count sized by the MODE_ALPHANUMERIC widths (8, 16 or 16 bits),
     * with the same extended-code exclusion as the alphanumeric segment. The codes then follow at
     * eight bits each through ByteEncoder.
     */
    private void appendByteSegment(int[] data, int offset, int length, boolean allowExtended) {
        boolean looper = QrBarcode.toggled;
        this.bitWriter.appendBits(MODE_BYTE, 4);

        if (allowExtended) {
            int extCount = 0;
            for (int i = 0; i < length; i++) {
                int idx = offset + i;
                if (data[idx] >= 1704210 && data[idx] <= 1704215) {
                    extCount++;
                }
                if (looper) break;
            }
            this.bitWriter.appendBits(length - extCount, getCharCountBits(MODE_ALPHANUMERIC));
            if (looper) {
                this.bitWriter.appendBits(length, getCharCountBits(MODE_ALPHANUMERIC));
            }
        } else {
            this.bitWriter.appendBits(length, getCharCountBits(MODE_ALPHANUMERIC));
        }

        ByteEncoder.encodeBytes(data, offset, length, this.bitWriter, eciTable, allowExtended);
    }

    /**
     * Requires encode to have set eciTable. After indicator 3, the entry's high 16 bits and its
     * low 16 bits minus one go into 4-bit fields, followed by 8 zero bits. 0x00020005 writes 3, 2,
     * 4, 0, and values above 15 keep only their low 4 bits.
     */
    private void appendEciHeader() {
        SymbolEntry entry = this.eciTable.eciHeader();
        if (entry != null) {
            int eciVal = (entry.getValue() >> 16) & 0xFFFF;
            int eciPart = entry.getValue() & 0xFFFF;
            this.bitWriter.appendBits(3, 4);
            this.bitWriter.appendBits(eciVal, 4);
            this.bitWriter.appendBits(eciPart - 1, 4);
            this.bitWriter.appendBits(MODE_TERMINATOR, 8);
        }
    }

    private void appendOptionalHeader(RuleTokenizer tokenizer) {
        if (tokenizer.getSettings().isSplit()) {
            this.bitWriter.appendBits(MODE_FNC1_FIRST, 4);
        }
    }

    /**
     * All four counters treat length as an exclusive end index rather than a count, and return how
     * many codes from offset they accepted. This one accepts alphanumeric codes. It stops on a
     * non-alphanumeric code, setting mode 2 for a byte code or 4 otherwise, or on a digit run
     * longer than 13, setting mode 3.
     */
    private int countSingleByteRun(int[] data, int offset, int length) {
        boolean looper = QrBarcode.toggled;
        int i = offset;
        while (i < length) {
            if (!AlphanumericEncoder.isAlphanumeric(data[i])) {
                if (ByteEncoder.isByte(data[i])) {
                    this.currentMode = MODE_ALPHANUMERIC;
                    if (!looper) break;
                }
                this.currentMode = MODE_BYTE;
                if (!looper) break;
            }
            if (NumericEncoder.isDigit(data[i])) {
                // The nested count can set currentMode itself even when its run is short and
                // scanning continues.
                int kanjiRun = countKanjiRun(data, i, length);
                if (kanjiRun > 13) {
                    this.currentMode = MODE_KANJI;
                    if (!looper) break;
                }
            }
            i++;
            if (looper) break;
        }
        return i - offset;
    }

    /**
     * Accepts byte codes. It stops with mode 4 on a non-byte code, mode 3 on a digit run longer
     * than 6, or mode 1 on an alphanumeric run longer than 6. A digit in a shorter run skips the
     * alphanumeric test.
     */
    private int countAlphanumericRun(int[] data, int offset, int length) {
        boolean looper = QrBarcode.toggled;
        int i = offset;
        while (i < length) {
            if (!ByteEncoder.isByte(data[i])) {
                this.currentMode = MODE_BYTE;
                if (!looper) break;
            }
            if (NumericEncoder.isDigit(data[i])) {
                int kanjiRun = countKanjiRun(data, i, length);
                if (kanjiRun > 6) {
                    this.currentMode = MODE_KANJI;
                    if (!looper) break;
                }
                if (!looper) {
                    i++;
                    continue;
                }
            }
            if (AlphanumericEncoder.isAlphanumeric(data[i])) {
                int singleRun = countSingleByteRun(data, i, length);
                if (singleRun > 6) {
                    this.currentMode = MODE_NUMERIC;
                    if (!looper) break;
                }
            }
            i++;
            if (looper) break;
        }
        return i - offset;
    }

    /**
     * Counts codes that NumericEncoder.isDigit accepts. The first other code sets mode 1 if it is
     * alphanumeric, 2 if it is a byte, and 4 otherwise.
     */
    private int countKanjiRun(int[] data, int offset, int length) {
        boolean looper = QrBarcode.toggled;
        int i = offset;
        while (i < length) {
            if (!NumericEncoder.isDigit(data[i])) {
                if (AlphanumericEncoder.isAlphanumeric(data[i])) {
                    this.currentMode = MODE_NUMERIC;
                    if (!looper) break;
                }
                if (ByteEncoder.isByte(data[i])) {
                    this.currentMode = MODE_ALPHANUMERIC;
                    if (!looper) break;
                }
                this.currentMode = MODE_BYTE;
                if (!looper) break;
            }
            i++;
            if (looper) break;
        }
        return i - offset;
    }

    /**
     * Counts codes in the Kanji ranges. The first other code sets mode 1 if it is alphanumeric and
     * 2 otherwise.
     */
    private int countByteRun(int[] data, int offset, int length) {
        boolean looper = QrBarcode.toggled;
        int i = offset;
        while (i < length) {
            if (!KanjiEncoder.isKanji(data[i])) {
                if (AlphanumericEncoder.isAlphanumeric(data[i])) {
                    this.currentMode = MODE_NUMERIC;
                    if (!looper) break;
                }
                this.currentMode = MODE_ALPHANUMERIC;
                if (!looper) break;
            }
            i++;
            if (looper) break;
        }
        return i - offset;
    }

    /**
     * The chosen segment spans all codes, so a single count field carries the whole payload
     * length. With toggled set, the switch falls through and writes every segment from the
     * matching case onward.
     */
    private void encodeWithMode(int[] data, int offset, int length, int mode, RuleTokenizer tokenizer) {
        boolean looper = QrBarcode.toggled;
        boolean extended = tokenizer.getSettings().isSplit();

        appendEciHeader();
        appendOptionalHeader(tokenizer);

        // Without the flag only the segment for the given mode is written
        switch (mode) {
            case MODE_NUMERIC:
                appendAlphanumericSegment(data, offset, length, extended);
                if (!looper) break;
            case MODE_ALPHANUMERIC:
                appendByteSegment(data, offset, length, extended);
                if (!looper) break;
            case MODE_KANJI:
                appendNumericSegment(data, offset, length);
                if (looper) {
                    appendKanjiSegment(data, offset, length);
                }
                break;
            case MODE_BYTE:
                appendKanjiSegment(data, offset, length);
                break;
            default:
                break;
        }
        this.bitWriter.appendBits(MODE_TERMINATOR, 4);
    }

    /**
     * Each pass writes one segment starting at pos and advances idx by its length. A pass can
     * yield length 0. For example, in mode 1 with 'a' (0x61, a byte but not alphanumeric) at pos,
     * countSingleByteRun returns 0 and sets mode 2, so the next pass writes a byte segment from
     * the same pos.
     */
    private void encodeAuto(int[] data, int offset, int length, RuleTokenizer tokenizer) {
        boolean looper = QrBarcode.toggled;
        boolean extended = tokenizer.getSettings().isSplit();

        int idx = 0;
        int segmentLength = 0;

        appendEciHeader();
        appendOptionalHeader(tokenizer);

        // Automatic segmentation always starts in mode 1, whatever reset chose.
        this.currentMode = MODE_NUMERIC;
        while (idx < length) {
            int pos = offset + idx;
            // The run counters switch currentMode when a run ends
            switch (this.currentMode) {
                case MODE_NUMERIC:
                    segmentLength = countSingleByteRun(data, pos, length);
                    if (segmentLength <= 0) break;
                    appendAlphanumericSegment(data, pos, segmentLength, extended);
                    if (!looper) break;
                case MODE_ALPHANUMERIC:
                    segmentLength = countAlphanumericRun(data, pos, length);
                    if (segmentLength <= 0) break;
                    appendByteSegment(data, pos, segmentLength, extended);
                    if (!looper) break;
                case MODE_KANJI:
                    segmentLength = countKanjiRun(data, pos, length);
                    if (segmentLength <= 0) break;
                    appendNumericSegment(data, pos, segmentLength);
                    if (!looper) break;
                case MODE_BYTE:
                    segmentLength = countByteRun(data, pos, length);
                    if (segmentLength > 0) {
                        appendKanjiSegment(data, pos, segmentLength);
                    }
                    break;
                default:
                    segmentLength = 0;
                    break;
            }
            idx += segmentLength;
            if (looper) break;
        }
        this.bitWriter.appendBits(MODE_TERMINATOR, 4);
    }

    /**
     * bitWriter is not rewound here, so a second call on the same instance appends its stream
     * after the first terminator.
     */
    public void encode(RuleTokenizer tokenizer) {
        this.inputCodes = tokenizer.selectPayload(true);
        this.eciTable = tokenizer.getEmitter();
        if (this.encodingMode == 0) {
            encodeAuto(this.inputCodes, 0, this.inputCodes.length, tokenizer);
            if (!QrBarcode.toggled) return;
        }
        encodeWithMode(this.inputCodes, 0, this.inputCodes.length, this.encodingMode, tokenizer);
    }

    /**
     * Returns null when nothing has been written.
     */
    public int[] getBits() {
        return this.bitWriter.toByteArray();
    }
}
