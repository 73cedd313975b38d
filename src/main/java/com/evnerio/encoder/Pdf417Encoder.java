package com.evnerio.encoder;

/**
 * The loop guard the PDF417 codeword encoders read; it stays 0, so every loop runs to its end.
 */
class Pdf417Encoder {
    /**
     * Static and not final: one value, shared by every encoder in the process.
     */
    static int sCompatFlag = 0;
}
