package com.pelvera.android.dniemanager.jpeg2000;

import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.io.RandomAccessIO;

/**
 * JJ2000's JP2 box reader: after readFileFormat(), JP2FFUsed tells a JP2 container from a raw
 * codestream and getFirstCodeStreamPos() gives where the codestream starts.
 */
public class MyFileFormatReader extends FileFormatReader {

    /**
     * Adds nothing to FileFormatReader and only passes the stream on.
     */
    public MyFileFormatReader(RandomAccessIO in) {
        super(in);
    }
}
