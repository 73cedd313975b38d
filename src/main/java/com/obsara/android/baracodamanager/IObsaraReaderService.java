package com.obsara.android.baracodamanager;

/**
 * The reader service's calls that RfidTool and UploadTool make: switching the reader to raw mode
 * and writing raw bytes to it. As with any binder service, a call can fail with RemoteException.
 */
public interface IObsaraReaderService
{
/** Raw mode passes bytes straight to and from the reader, with no barcode decoding. */
public void setRawMode(boolean rawMode) throws android.os.RemoteException;
/** Sends length bytes of data from offset; the callers treat any value other than 0 as a failure. */
public int rawWrite(byte[] data, int offset, int length) throws android.os.RemoteException;
}
