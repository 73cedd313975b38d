/*
 * Stand-in for TrueTime (com.instacart.library.truetime.TrueTime), which is not served. It does a
 * real SNTP query of the NTP host over UDP (port 123; tests may name another in the system property
 * truetime.ntp.port, as the library itself has no port setting) and keeps the offset against the device's
 * elapsed-time clock, so now() stays right after the device clock changes.
 */
package com.instacart.library.truetime;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int TIMEOUT_MS = 30000;
    // Seconds from 1900-01-01 (NTP era) to 1970-01-01
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private static volatile boolean bInitialized;
    // Network time minus SystemClock.elapsedRealtime()
    private static volatile long nTimeOffset;

    private String sNtpHost = "1.us.pool.ntp.org";

    public static TrueTime build() {
        return INSTANCE;
    }

    public synchronized TrueTime withNtpHost(String sNtpHost) {
        this.sNtpHost = sNtpHost;
        return this;
    }

    public static boolean isInitialized() {
        return bInitialized;
    }

    public static Date now() {
        if (!bInitialized)
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        return new Date(SystemClock.elapsedRealtime() + nTimeOffset);
    }

    public void initialize() throws IOException {
        byte[] buffer = new byte[NTP_PACKET_SIZE];
        // LI = 0, version = 3, mode = 3 (client)
        buffer[0] = 0x1B;
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(TIMEOUT_MS);
            InetAddress address = InetAddress.getByName(sNtpHost);
            long nRequestTime = System.currentTimeMillis();
            long nRequestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, 40, nRequestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, Integer.getInteger("truetime.ntp.port", NTP_PORT)));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long nResponseTicks = SystemClock.elapsedRealtime();
            long nResponseTime = nRequestTime + (nResponseTicks - nRequestTicks);

            int nMode = buffer[0] & 0x7;
            int nStratum = buffer[1] & 0xFF;
            // Only mode and stratum are checked; the library also rejects answers over its root
            // delay, root dispersion and response delay limits.
            if ((nMode != 4 && nMode != 5) || nStratum == 0 || nStratum > 15)
                throw new IOException("Invalid SNTP response from " + sNtpHost);

            long nReceiveTime = readTimeStamp(buffer, 32);
            long nTransmitTime = readTimeStamp(buffer, 40);
            long nClockOffset = ((nReceiveTime - nRequestTime) + (nTransmitTime - nResponseTime)) / 2;

            // The offset is kept only in memory; the library can also cache it in shared
            // preferences.
            nTimeOffset = nResponseTime + nClockOffset - nResponseTicks;
            bInitialized = true;
        } finally {
            socket.close();
        }
    }

    private static long readTimeStamp(byte[] buffer, int nOffset) {
        long nSeconds = read32(buffer, nOffset);
        long nFraction = read32(buffer, nOffset + 4);
        return (nSeconds - OFFSET_1900_TO_1970) * 1000 + (nFraction * 1000L) / 0x100000000L;
    }

    private static long read32(byte[] buffer, int nOffset) {
        return ((long) (buffer[nOffset] & 0xFF) << 24) | ((buffer[nOffset + 1] & 0xFF) << 16)
                | ((buffer[nOffset + 2] & 0xFF) << 8) | (buffer[nOffset + 3] & 0xFF);
    }

    private static void writeTimeStamp(byte[] buffer, int nOffset, long nTime) {
        long nSeconds = nTime / 1000L;
        long nMillis = nTime - nSeconds * 1000L;
        nSeconds += OFFSET_1900_TO_1970;
        long nFraction = nMillis * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[nOffset + i] = (byte) nSeconds;
            buffer[nOffset + 4 + i] = (byte) nFraction;
            nSeconds >>= 8;
            nFraction >>= 8;
        }
    }
}
