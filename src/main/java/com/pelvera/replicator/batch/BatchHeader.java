package com.pelvera.replicator.batch;

/**
 * Fixed 20-byte batch header: five little-endian ints for operation count, body length, option
 * bits, CRC and a reserved word.
 */
public class BatchHeader {
    private static final int BHO_COMPRESSION = 0x01; // 1bit.
    private static final int BHO_FULL_DUPLEX = 0x08; // 1bit.

    public static final int Size = 20;

    private LangModule m_langModule;

    // Number of operations in the batch.
    private int m_nNumOpers;

    // Total lenght without the header.
    private int m_nTotalLen;

    // Switches of options and compression
    private int m_nOptions;

    // CRC of the data buffer
    private int m_nCrc32;
    private int m_compression;
    private int m_nReserved;

    /**
     * Bits 1-2 of the options word hold the type; ZIP is 0, so the compression flag in bit 0 tells
     * ZIP from no compression.
     */
    public static class BatchCompressionType { // m_options.  Just 2 bits.
        public static final int BHO_COMPRESSION_ZIP = 0x00;   // it is useful when compression (0x01) is on.
        public static final int BHO_COMPRESSION_RESERVED_1 = 0x01;
        public static final int BHO_COMPRESSION_RESERVED_2 = 0x02;
        public static final int BHO_COMPRESSION_RESERVED_3 = 0x03;
        public static final int BHO_COMPRESSION_NONE = -1; // Not stored at m_options. It is an internal convention to know that the batch is not compressed.
    }

    public static class BatchCompression {
        public static final int BATCH_IS_COMPRESSED = 0x01;          //1bit.
        public static final int BATCH_IS_NOT_COMPRESSED = 0X00;      //1bit.
    }

    /**
     * Example: options 0x01 gives ZIP (0), options 0x05 gives type 2, and options 0x04 gives NONE
     * because bit 0 is clear.
     */
    private void UnpackCompression() {
        int nCompressionType;

        // Masked to two bits, so the value is always 0-3 and the default branch cannot be reached.
        nCompressionType = (m_nOptions >> 1) & 0x03;

        if ((m_nOptions & BHO_COMPRESSION) == 0)
            m_compression = BatchCompressionType.BHO_COMPRESSION_NONE;
        else
            switch (nCompressionType) {
                case BatchCompressionType.BHO_COMPRESSION_ZIP:
                case BatchCompressionType.BHO_COMPRESSION_RESERVED_1:
                case BatchCompressionType.BHO_COMPRESSION_RESERVED_2:
                case BatchCompressionType.BHO_COMPRESSION_RESERVED_3:
                    m_compression = nCompressionType;
                    break;
                default:
                    m_compression = BatchCompressionType.BHO_COMPRESSION_NONE;
            }
    }

    /**
     * Only bit 0 is changed here; the type bits in 1-2 keep whatever was last set or read.
     */
    public void PackCompression() {
        if (m_compression != BatchCompressionType.BHO_COMPRESSION_NONE) {
            if (m_compression == BatchCompressionType.BHO_COMPRESSION_ZIP)
                m_nOptions |= BHO_COMPRESSION;
            else
                // Compression types other than NONE and ZIP leave the compression bit untouched.
                m_nOptions |= BatchCompressionType.BHO_COMPRESSION_ZIP;
        } else {
            //Or not compressing at all.
            m_nOptions &= ~BHO_COMPRESSION;
        }
    }

    public BatchHeader(LangModule langMod) {
        m_langModule = langMod;
        m_compression = BatchCompressionType.BHO_COMPRESSION_NONE;     // Not stored at m_options. It is an internal convention to know that is not compressed.
        m_nTotalLen = 0;
        m_nOptions = 0;
        m_nNumOpers = 0;
    }

    public int getNumOpers() {
        return m_nNumOpers;
    }

    public void setNumOpers(int nNumOpers) {
        m_nNumOpers = nNumOpers;
    }


    public int getTotalLen() {
        return m_nTotalLen;
    }

    public void setTotalLen(int nTotalLen) {
        m_nTotalLen = nTotalLen;
    }


    public int getOptions() {
        return m_nOptions;
    }

    public void setOptions(int nOptions) {
        m_nOptions = nOptions;
    }


    public int getCrc32() {
        return m_nCrc32;
    }

    public void setCrc32(int nCrc32) {
        m_nCrc32 = nCrc32;
    }


    public int getCompression() {
        return m_compression;
    }

    public void setCompression(int compression) {
        m_compression = compression;
    }

    /**
     * Bit 3 of the options word, matching BHO_FULL_DUPLEX.
     */
    public boolean getFullDuplex() {
        return ((m_nOptions >> 3) & 1) != 0;
    }

    public void setFullDuplex(boolean isFullDuplex) {
        // Clear first so a false value actually resets the bit.
        m_nOptions &= ~BHO_FULL_DUPLEX;
        m_nOptions |= ((isFullDuplex ? 1 : 0) << 3);
    }

    /**
     * Decodifica la cabecera de la batch.
     */
    public boolean Read(LittleEndianDataInputStream dis) throws Exception {
        try {
            m_nNumOpers = dis.readInt(); //4
            m_nTotalLen = dis.readInt();  //4
            m_nOptions = dis.readInt(); //4
            m_nCrc32 = dis.readInt(); //4
            m_nReserved = dis.readInt(); //4
            UnpackCompression();

            return true;
        } catch (Exception e) {
            throw e;
        }

    }


    /**
     * Graba la cabecera de la batch.
     */
    public void Write(LittleEndianDataOutputStream dos) throws Exception {
        try {
            PackCompression();

            dos.writeInt(m_nNumOpers);
            dos.writeInt(m_nTotalLen);
            dos.writeInt(m_nOptions);
            dos.writeInt(m_nCrc32);
            dos.writeInt(m_nReserved);
        } catch (Exception e) {
            throw e;
        }

    }

}
