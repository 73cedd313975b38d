package com.obsara.android.baracodamanager;

import android.os.RemoteException;

/**
 * Upload tool.
 * This class contains all the tools needed to retrieve the buffered datas, from the reader, on the phone.
 */
public class UploadTool {

    /**
     * Size of both buffers; any packet longer than this is rejected by the upload loop.
     */
    private static final int INPUTARRAYSIZE = 3600;

    /**
     * Filled by onReceivedData and drained from the front by read; bufferedDataSize counts the
     * valid bytes in it.
     */
    private final byte[] intBuffer = new byte[INPUTARRAYSIZE];
    private final byte[] tempBuffer = new byte[INPUTARRAYSIZE];
    private int bufferedDataSize = 0;
    private IObsaraReaderService obsaraService;

    public UploadTool(IObsaraReaderService obsaraService) {
        this.obsaraService = obsaraService;
    }

    /**
     * Gets the number of buffered datas in the reading cycle, from the reader.
     *
     * @return Number of buffered datas, or a negative error code
     */
    public int GetBufferedDataQuantity() {
        // Returns a count of at least zero, or -1/-2/-3 for protocol errors, -100 if raw mode
        // could not be turned on, -101 if it could not be turned off.
        int result = 0;

        // clear input buffer first
        while((result = read(tempBuffer, 0, 100, 300)) > 0){}

        try {
            // Raw mode must be on before the write below; every exit after this point goes through
            // the setRawMode(false) block below.
            obsaraService.setRawMode(true);
        } catch (RemoteException e) {
            return(-100);
        }

        // get information from the reader via the rawSender

        tempBuffer[0] = (byte)0xCE;      // synch (should be CE)
        tempBuffer[1] = (byte)0x00;      // length begin
        tempBuffer[2] = (byte)2;         // length end
        tempBuffer[3] = (byte)0;         // command ID
        tempBuffer[4] = (byte)0;         // no parameter

        // Reply header CE 00 02 means nothing is buffered; CE 00 04 is followed by 7 more bytes.
        if(write(tempBuffer, 5) != 0)
            result=-1;              // write failed
        else if(read(tempBuffer, 0, 5, 3000) != 5 || tempBuffer[0] != (byte)0xCE || (tempBuffer[2] != 2 && tempBuffer[2] != 4))
            result=-2;     // read incorrect size or 1st byte is not 0xCE or length is neither 0x02 nor 0x04
        else if(tempBuffer[2] == 4) { // some data to be read else length = 0x02
            // The count is a big-endian 16-bit value: bytes 01 2C give 1*256+44 = 300 records.
            if(read(tempBuffer, 0, 7, 3000) != 7) // read following data
                result=-3;
            else if(tempBuffer[0] == 0 && tempBuffer[1] == 0)// nothing to read
                result=-3;
            else result = (tempBuffer[0]&0xFF)*256 + (tempBuffer[1]&0xFF);
        }
        else result=0;

        try {
            obsaraService.setRawMode(false);
        } catch (RemoteException e) {
            result = -101;
        }

        return(result);
    }

    /**
     * Uploads the buffered scanning datas from the reader. Stores the buffered datas in a StringBuffer.
     *
     * @param _stringBuffer Buffer to store the scanned buffered datas
     * @return 0 on success or when there is no buffered data, a negative error code otherwise
     */
    public int UploadBufferedData(StringBuffer _stringBuffer) {
        // The count obtained first limits the loop: it stops once recordCount records have been stored.
        int recordCount, j, length;
        int runParameter = 1, waitNextMessage;
        int result = 0;
        byte realtime = 0;

        recordCount = GetBufferedDataQuantity();

        if(recordCount==0)      // no buffered data
            return(0);
        else if(recordCount<0)
            return(-1);// error

        try {
            obsaraService.setRawMode(true);
        } catch (RemoteException e) {
            return(-100);
        }

        // get information from the reader via the rawSender

        tempBuffer[0] = (byte)0xCE;      // synch (should be CE)
        tempBuffer[1] = (byte)0x00;      // length begin
        tempBuffer[2] = (byte)2;         // length end
        tempBuffer[3] = (byte)2;         // command ID
        tempBuffer[4] = (byte)0;         // no parameter

        // send CE00020200 to read buffered data
        if(write(tempBuffer, 5) != 0)
            result = -2;              // write failed
        else {
            byte[] rinput = new byte[3];
            int storedCount=0;
            rinput[0] = (byte)0x06;   // synch (should be 06)
            rinput[1] = (byte)0x01;   // length begin
            rinput[2] = (byte)1;      // length end
            runParameter = 1;
            waitNextMessage = 1;

            // read the buffered data
            while(true) {
                // The first check comes before any header read, so the loop ends once storedCount
                // reaches recordCount.
                if(storedCount >= recordCount) {
                    result = 0;
                    break;
                }

                // read the packet header (3 bytes)
                for(j=3; (result=read(tempBuffer, 3-j, j, 7000)) > 0 && (j-=result) > 0;){};

                // Only header bytes 0x32 to 0x35 are accepted; 0x33 and 0x35 are handled as
                // real-time messages.
                if(j>0 || (tempBuffer[0] < (byte)0x32) || (tempBuffer[0] > (byte)0x35)) {
                    result=-3;
                    break;
                }

                if(tempBuffer[0] == 0x32 || tempBuffer[0] == 0x34)
                    realtime = 0;
                else
                    realtime = 1;        // treat intermediate message as real time

                // Big-endian length taken from the header: bytes 00 0A give 10 data bytes.
                length = (tempBuffer[1]&0xFF)*256 + (tempBuffer[2]&0xFF);

                if(length > tempBuffer.length) {
                    result=-3;
                    break;
                }

                // read the data

                j = length;
                // Reads at most 200 bytes per call and places each piece at offset length-j, so
                // the pieces end up in order.
                do {
                    if(j >= 200)
                        result = read(tempBuffer, length-j, 200, 7000);
                    else
                        result = read(tempBuffer, length-j, j, 7000);
                    if(result <=0)
                        break;
                    j -= result;
                } while(j > 0);

                if(j > 0) {
                    result = -4;           // error
                    break;
                }

                if(realtime == 1) {
                    // send an ack 0x06
                    // answer to a real time acquisition ; end or continue scanning
                    rinput[2] = tempBuffer[0];
                    if(write(rinput, 3) != 0) {
                        result = -5;
                        break;
                    }

                    // Later real-time packets with the same first byte as the previous one are
                    // acknowledged but not stored again; this avoids duplicate records.
                    if(waitNextMessage == 1) {
                        // ack sent for the first real-time acquisition
                        waitNextMessage = 0;
                        storedCount++;
                        runParameter=1;
                        // For real-time packets the first data byte is a marker, so the stored
                        // text starts at index 1.
                        for(j=1; j<length; j++) {
                            // Each byte becomes a char by sign extension, so bytes above 0x7F do
                            // not map to Latin-1.
                            _stringBuffer.append((char)tempBuffer[j]);
                        }
                        _stringBuffer.append('\n');
                    }
                    else if(runParameter != tempBuffer[0]) {
                        // new acquisition header, store the data
                        storedCount++;
                        for(j=1; j<length; j++) {
                            _stringBuffer.append((char)tempBuffer[j]);
                        }
                        _stringBuffer.append('\n');
                    }
                    runParameter = tempBuffer[0];
                }
                else {
                    storedCount++;
                    for(j=0; j<length; j++) {
                        _stringBuffer.append((char)tempBuffer[j]);
                    }
                    _stringBuffer.append('\n');
                }
            }

            // ack of the reception

            // read the ack of the reception -> CE00020201
            if(read(tempBuffer, 0, 5, 3000) != 5 || tempBuffer[0] != (byte)0xCE || tempBuffer[1] != 0 || tempBuffer[2] != 2 || tempBuffer[3] != 2 || tempBuffer[4] != 1)
                    result=-6;
            else {
                // send CE000304 to confirm

                tempBuffer[0] = (byte)0xCE;      // synch (should be CE)
                tempBuffer[1] = (byte)0x00;      // length begin
                tempBuffer[2] = (byte)3;         // length end
                tempBuffer[3] = (byte)4;         // command ID
                tempBuffer[4] = (byte)0;         // no parameter

                // The final byte tells the reader whether every announced record arrived: 00 for a
                // partial upload, 01 for a complete one.
                if(storedCount!=recordCount) {
                    // send CE0003040000 if received the quantity of data != sent
                    tempBuffer[5] = (byte)0;
                    // At this point storedCount still differs from recordCount, so even after a
                    // successful exchange the result ends as -9.
                    if(write(tempBuffer, 6) != 0) // write failed
                        result=-7;
                    else if(read(tempBuffer, 0, 5, 3000) != 5)
                        result=-8;
                    else if(storedCount!=recordCount) // still buffered data : not treated
                        result=-9;
                }
                else {
                    // send CE0003040001 if received the quantity of data == sent
                    tempBuffer[5] = (byte)1;
                    if(write(tempBuffer, 6) != 0)
                        result = -10;
                    else if(read(tempBuffer, 0, 5, 3000) != 5)
                        result=-11;
                }
            }
        }

        try {
            obsaraService.setRawMode(false);
        } catch (RemoteException e) {
            result = -101;
        }

        return(result);
    }

    /**
     * Callback called each time a receive data is received.
     *
     * @param _data Received data
     */
    public void onReceivedData(byte[] _data) {
        // Synchronized to protect against asynchronous call due to read function
        synchronized (this) {

            // the bytes read from the reader are copied in the internal buffer intBuffer, if there is room left
            if(_data.length<= intBuffer.length -bufferedDataSize) {
                System.arraycopy(_data, 0, intBuffer, bufferedDataSize, _data.length);
                bufferedDataSize += _data.length;
            }
        }
    }

    /**
     * Reads the received data in the receive data callback.
     *
     * @param _buffer The byte array to store the previously received data in the receive data callback.
     * @param _start The first byte set in the buffer.
     * @param _length Number of bytes set in the buffer.
     * @param _timeout Timeout in milliseconds.
     * @return Number of bytes set in the buffer.
     */
    private int read(byte[] _buffer, int _start, int _length, int _timeout) {
        // Waits in 200 ms polls until enough bytes arrive or the timeout passes, then returns what
        // is there; it can return fewer bytes than asked for.
        long initialTime = System.currentTimeMillis();

        // Wait to have enough bytes in the buffer or wait until the timeout deadline is over.
        while((bufferedDataSize<_length) && (System.currentTimeMillis()<(initialTime+_timeout))){
            // sleep between two polls
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        // Synchronized to protect against asynchronous call due to onReceivedData function
        synchronized (this) {

            // no data available -> returns with -1
            if(bufferedDataSize==0)
                return(-1);

            int count = Math.min(bufferedDataSize, _length);

            // Writes into _buffer from _start, so the caller must leave room for _length bytes.
            if(count>1) {
                getBytes(_buffer, _start, count);
            } else {
                _buffer[_start] = getByte();
            }

            return count;
        }
    }

    /**
     * Write a data to the communication L1 API.
     *
     * @param _data Input data.
     * @param _length Input data length.
     * @return Number of bytes written or an error.
     */
    private int write(byte[] _data, int _length) {
        try {
            // Returns whatever the service returns; callers treat any value other than 0 as a
            // failure.
            return obsaraService.rawWrite(_data, 0, _length);
        } catch (RemoteException e) {
        }
        // A failed remote call gives -3.
        return -3;
    }

    /**
     * Removes and returns the first byte of the internal buffer.
     */
    private byte getByte() {
        byte result = intBuffer[0];

        bufferedDataSize--;
        // Shifts the remaining bytes left by one, so each call costs time in proportion to the
        // number of bytes buffered.
        System.arraycopy(intBuffer, 1, intBuffer, 0, bufferedDataSize);

        return result;
    }

    /**
     * Moves the first bytes of the internal buffer into the given buffer.
     */
    private void getBytes(byte[] _buffer, int _start, int _length) {
        System.arraycopy(intBuffer, 0, _buffer, _start, _length);

        bufferedDataSize-=_length;
        // Shifts the rest to the front, so unread bytes always start at index 0.
        System.arraycopy(intBuffer, _length, intBuffer, 0, bufferedDataSize);
    }
}
