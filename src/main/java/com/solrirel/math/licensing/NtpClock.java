/*
 * Measures how far the local clock is from an NTP server's time, and can end the application with
 * a warning. queryOffsetMillis sends one 48-byte client request over UDP, stamping the send time
 * with writeTimestamp. It then reads the server's receive and transmit stamps back with
 * readTimestamp and combines the four times into an offset. showExpiryWarning posts a warning
 * dialog to the JavaFX thread and then exits the JVM.
 */
package com.solrirel.math.licensing;

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.logging.ErrorLogger;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

final class NtpClock implements Runnable {

    private static final int ntpPort = 123;
    private static final int packetLength = 48;
    /**
     * receive waits at most this long, and the resulting timeout exception propagates out of
     * queryOffsetMillis.
     */
    private static final int timeoutMillis = 5_000;
    private static final long gracePeriodHours = 72;

    // Seconds between the NTP epoch (1900) and the Unix epoch (1970)
    private static final long ntpEpochOffset = 2208988800L;

    private NtpClock() {}

    public static void preload() {}
    @Override public void run() {}
    /**
     * runLater puts the dialog on the FX application thread. Any Throwable from formatting or
     * showing the dialog is logged. The finally block still exits the process with status 0, so
     * this method never returns control to the application once the lambda runs.
     */
    private static void showExpiryWarning(final Instant latestValidTime, final Instant currentTime) {
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(String.format(
                        LocalFileEncryptionUtil.decryptOrExit(""), latestValidTime, currentTime)));
                Platform.exit();
            } catch (final Throwable t) {
                ErrorLogger.logError(t);
            } finally {
                System.exit(0);
            }
        });
    }

    private static long queryOffsetMillis(final InetAddress server) throws Exception {
        final byte[] request = new byte[packetLength];
        // LI = 0, version 4, mode 3 (client)
        request[0] = 0x23;

        final long t0 = System.currentTimeMillis();
        // Offset 40 is the transmit timestamp field of the request; t0 stays local for the offset
        // formula.
        writeTimestamp(request, 40, t0);

        final DatagramPacket outPacket = new DatagramPacket(request, request.length, server, ntpPort);
        final byte[] response = new byte[packetLength];
        final DatagramPacket inPacket = new DatagramPacket(response, response.length);

        final long t3;
        try (final DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMillis);
            socket.send(outPacket);
            socket.receive(inPacket);
            t3 = System.currentTimeMillis();
        }

        // Offsets 32 and 40 hold the server's receive and transmit timestamps.
        final long t1 = readTimestamp(response, 32);
        final long t2 = readTimestamp(response, 40);
        // A zero stamp means the server left that field empty, so no offset can be computed from
        // it.
        if (t1 == 0 || t2 == 0) {
            throw new java.lang.IllegalArgumentException();
        }
        // Averages the two one-way differences so symmetric network delay cancels. For example,
        // t0=1000, t1=1600, t2=1610 and t3=1020 give (600+590)/2 = 595 ms, the server being ahead.
        return ((t1 - t0) + (t2 - t3)) / 2L;
    }

    /**
     * Decodes a big-endian 32.32 fixed-point NTP stamp into Unix milliseconds. For example, a
     * fraction of 0x80000000 adds (0x80000000*1000)>>>32 = 500 ms. An all-zero stamp returns 0 as
     * a marker for an empty field.
     */
    private static long readTimestamp(final byte[] buffer, final int offset) {
        long seconds = ((buffer[offset] & 0xFFL) << 24)
                | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8)
                | (buffer[offset + 3] & 0xFFL);
        final long fraction = ((buffer[offset + 4] & 0xFFL) << 24)
                | ((buffer[offset + 5] & 0xFFL) << 16)
                | ((buffer[offset + 6] & 0xFFL) << 8)
                | (buffer[offset + 7] & 0xFFL);
        if (seconds == 0 && fraction == 0) {
            return 0L;
        }
        return (seconds - ntpEpochOffset) * 1_000L + ((fraction * 1_000L) >>> 32);
    }

    /**
     * Inverse of readTimestamp. For example, epochMillis 1500 gives seconds 1 plus the epoch
     * offset and a fraction of (500<<32)/1000 = 0x80000000. Both values are written big-endian,
     * keeping only their low 32 bits.
     */
    private static void writeTimestamp(final byte[] buffer, final int offset, final long epochMillis) {
        final long seconds = (epochMillis / 1_000L) + ntpEpochOffset;
        final long fraction = ((epochMillis % 1_000L) << 32) / 1_000L;
        buffer[offset] = (byte) (seconds >>> 24);
        buffer[offset + 1] = (byte) (seconds >>> 16);
        buffer[offset + 2] = (byte) (seconds >>> 8);
        buffer[offset + 3] = (byte) seconds;
        buffer[offset + 4] = (byte) (fraction >>> 24);
        buffer[offset + 5] = (byte) (fraction >>> 16);
        buffer[offset + 6] = (byte) (fraction >>> 8);
        buffer[offset + 7] = (byte) fraction;
    }
}
