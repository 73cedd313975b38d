package com.evnerio.encoder;

/**
 * PDF417 function codewords.
 */
class Codewords {
    /**
     * Codewords from 900 up are control words; data words run 0..899.
     */
    static final int LATCH_TEXT = 900;
    static final int LATCH_BYTE = 901;
    static final int LATCH_NUMERIC = 902;
    static final int SHIFT_BYTE = 913;
    static final int OPTION_MARKER = 921;
    static final int MACRO_TERMINATOR = 922;
    /**
     * 924 is byte compaction for a length that is a multiple of six, and 901 for any other length.
     */
    static final int LATCH_BYTE_SIX = 924;
    static final int MACRO_BEGIN = 928;
}
