/*
 * Declares printer output. Protocol setup can come from an Android context, a stream pair or
 * strings. It prints text, line feeds, raw commands, PDF files, barcodes, bidirectional text and
 * images.
 */
package com.pelvera.interfaces;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IXonePrinterContext {
    public void Print(String aStr) throws IOException;
    public void LineFeed(int aVal) throws IOException;
    public void StartPrint() throws IOException;
    public void EndPrint() throws IOException;
    public void PrintLine(String aStr) throws IOException;
    public void PrintCommand(String aCommand) throws IOException;
    public void PrintPDF(String aFileName,int aDpi)  throws IOException;
    public void PrintPDF(String aFileName) throws IOException;
    public void PrintBarcode(String cBarcode,String aBarcodeType, int aMultiplePower, int aHeight) throws IOException;
    public void SetFeedMode(String CodePage);
    public void PrintBIDI( int alineLength,String Txt,String aCodePage) throws IOException;
    /**
     * Pixels can come as an int array in memory or as a file path, with the same size, mode and
     * paper arguments.
     */
    public void PrintImage(int [] aPixels, int aWidth, int aHeight, String aMode, int aPaperType) throws IOException;
    public void PrintImage(String aPath, int aWidth, int aHeight, String aMode, int aPaperType) throws IOException;

    public boolean initPrinterProtocol(Context context,String id) throws Exception;
    public boolean initPrinterProtocol(InputStream aInput, OutputStream aOutput) throws IOException;
    /**
     * These string-based setups declare no checked exception and report through their boolean
     * result.
     */
    public boolean initPrinterProtocol(String aCommand, String aArg1);
    public boolean initPrinterProtocol(String aUC);
}
