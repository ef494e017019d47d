/*
 * Implements the SNTP exchange: queryOffset builds a client request carrying the local send time,
 * sends it over UDP, and computes the clock offset from the server's receive and transmit
 * timestamps. writeTimestamp and readTimestamp convert between Unix milliseconds and the 64-bit
 * NTP format, in which seconds count from the NTP epoch. showClockError moves to the JavaFX thread
 * to show a warning with both instants and then ends the process in every case.
 */
package com.solrirel.ui.dialogs2;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.Common;
import com.solrirel.logging.ErrorReporter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

/**
 * Minimal SNTP client: sends a UDP request to a time server and computes
 * the local-clock offset in milliseconds.
 */
final class NtpClock implements Runnable {
    private NtpClock() {}

    public static void initialize() {}

    @Override
    public void run() {}

    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_PORT = 123;
    /**
     * Bounds the blocking receive; if no reply arrives within 5 seconds, receive throws
     * SocketTimeoutException out of queryOffset.
     */
    private static final int SOCKET_TIMEOUT_MS = 5000;
    /**
     * Seconds from the NTP epoch to the Unix epoch; writeTimestamp adds this value and
     * readTimestamp subtracts it.
     */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;
    private static final long CLOCK_TIMEOUT_HOURS = 72;

    private static long queryOffset(InetAddress address) throws Exception {
        var request = new byte[NTP_PACKET_SIZE];
        // (Leap Indicator) 00 | (Version Number) 100 | (Mode) 011 == 0x23
        request[0] = 0x23;
        // Byte 40 is the transmit timestamp field, so the server echoes this same originTime that
        // the offset formula uses.
        var originTime = System.currentTimeMillis();
        writeTimestamp(request, 40, originTime);
        var sent = new DatagramPacket(request, request.length, address, NTP_PORT);

        var response = new byte[NTP_PACKET_SIZE];
        var packet = new DatagramPacket(response, response.length);
        long responseTime;
        // try-with-resources closes the socket even when the timeout exception is thrown.
        try (var socket = new DatagramSocket()) {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            socket.send(sent);
            socket.receive(packet);
            responseTime = System.currentTimeMillis();
        }
        // Bytes 32 and 40 hold the server's receive and transmit timestamps.
        long receiveTime = readTimestamp(response, 32);
        long transmitTime = readTimestamp(response, 40);

        // A reply missing either timestamp is rejected instead of producing a meaningless offset.
        if (receiveTime == 0 || transmitTime == 0) {
            throw new IllegalArgumentException();
        }
        // SNTP clock offset: average of the two one-way differences
        long offset = ((receiveTime - originTime) + (transmitTime - responseTime)) / 2;
        // Example with the local clock 1000 ms behind the server and no network delay: originTime
        // 5000, receiveTime 6000, transmitTime 6000 and responseTime 5000 give (1000 + 1000) / 2 =
        // 1000, so a positive offset means the server is ahead.
        return offset;
    }

    // Reads 8 bytes big-endian as NTP time (seconds + fraction) and converts it to Unix milliseconds.
    private static long readTimestamp(final byte[] data, final int offset) {
        // Masking with 0xff stops Java's signed bytes from sign-extending into the long.
        long seconds =
                ((long) (data[offset] & 0xff) << 24)
                        | ((long) (data[offset + 1] & 0xff) << 16)
                        | ((long) (data[offset + 2] & 0xff) << 8)
                        | ((long) (data[offset + 3] & 0xff));
        long fraction =
                ((long) (data[offset + 4] & 0xff) << 24)
                        | ((long) (data[offset + 5] & 0xff) << 16)
                        | ((long) (data[offset + 6] & 0xff) << 8)
                        | ((long) (data[offset + 7] & 0xff));
        // An all-zero field means the server left it unset, so it maps to 0 instead of to a time
        // before the Unix epoch.
        if ((seconds == 0) && (fraction == 0)) {
            return 0;
        }
        // The fraction counts units of 2^-32 seconds, so multiplying by 1000 and shifting right by
        // 32 gives milliseconds; for example, 0x80000000 (one half) gives 500.
        return (seconds - NTP_EPOCH_OFFSET) * 1000 + ((fraction * 1000) >>> 32);
    }

    private static void writeTimestamp(
            final byte[] data, final int offset, final long timestamp) {
        // This is the inverse of readTimestamp: 1234 ms gives 1 second plus the epoch offset, and
        // a fraction of (234 << 32) / 1000, about 0.234 of 2^32.
        final long seconds = timestamp / 1000 + NTP_EPOCH_OFFSET;
        final long fraction = ((timestamp % 1000) << 32) / 1000;
        // Written big-endian, most significant byte first; each cast to byte keeps the low 8 bits
        // of the shifted value.
        data[offset] = (byte) (seconds >>> 24);
        data[offset + 1] = (byte) (seconds >>> 16);
        data[offset + 2] = (byte) (seconds >>> 8);
        data[offset + 3] = (byte) seconds;
        data[offset + 4] = (byte) (fraction >>> 24);
        data[offset + 5] = (byte) (fraction >>> 16);
        data[offset + 6] = (byte) (fraction >>> 8);
        data[offset + 7] = (byte) fraction;
    }

    private static void showClockError(Instant local, Instant server) {
        // The dialog work runs on the FX thread, so this method can be called from any thread.
        Platform.runLater(
                () -> {
                    try {
                        // showWarning waits until the user dismisses the alert, so the exit
                        // happens only after that.
                        Dialogs.showWarning(
                                Messages.UNTRANSLATED(
                                        String.format(
                                                Common.decryptOrExit(""),
                                                local,
                                                server)));
                        Platform.exit();
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    } finally {
                        // The finally block exits even when the warning or Platform.exit throws,
                        // after the error has been reported, so the process ends in every case.
                        System.exit(0);
                    }
                });
    }
}
