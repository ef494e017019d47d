package com.solrirel.ui.charts;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

/**
 * Helpers for measuring the offset between the local clock and an NTP
 * server, and for reporting a clock mismatch before exiting the application.
 */
final class NtpTimeSync implements Runnable {

    /** Interval between synchronisations, in hours. */
    private static final long SYNC_INTERVAL_HOURS = 72L;

    /** 5-second timeout on every NTP UDP exchange. */
    private static final int SOCKET_TIMEOUT_MS = 5000;

    /** Standard NTP port. */
    private static final int NTP_PORT = 123;

    /** Standard NTP packet size, 48 bytes. */
    private static final int NTP_PACKET_SIZE = 48;

    /** Seconds between 1900-01-01 (NTP epoch) and 1970-01-01 (Unix epoch). */
    private static final long NTP_TO_UNIX_EPOCH_SECONDS = 2208988800L;

    private NtpTimeSync() {
    }

    public static void start() {
    }

    @Override
    public void run()
    {
    }

    private static long queryOffset(InetAddress address) throws Exception
    {
        // LI=0, VN=4, Mode=3 (client) → 0x23
        final byte[] packet = new byte[NTP_PACKET_SIZE];
        packet[0] = 0x23;

        final long t1 = System.currentTimeMillis();
        writeTimestamp(packet, 40, t1);

        final DatagramPacket request = new DatagramPacket(packet, packet.length, address, NTP_PORT);
        final byte[] response = new byte[NTP_PACKET_SIZE];
        final DatagramPacket reply = new DatagramPacket(response, response.length);

        final long t4;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            socket.send(request);
            socket.receive(reply);
            t4 = System.currentTimeMillis();
        }

        final long receiveTimestamp = readTimestamp(response, 32);
        final long transmitTimestamp = readTimestamp(response, 40);
        if (receiveTimestamp == 0 || transmitTimestamp == 0) {
            throw new IllegalArgumentException();
        }
        return ((receiveTimestamp - t1) + (transmitTimestamp - t4)) / 2L;
    }

    private static long readTimestamp(byte[] bytes, int offset)
    {
        long seconds = (((long) bytes[offset] & 0xFFL) << 24)
                | (((long) bytes[offset + 1] & 0xFFL) << 16)
                | (((long) bytes[offset + 2] & 0xFFL) << 8)
                | ((long) bytes[offset + 3] & 0xFFL);
        long fraction = (((long) bytes[offset + 4] & 0xFFL) << 24)
                | (((long) bytes[offset + 5] & 0xFFL) << 16)
                | (((long) bytes[offset + 6] & 0xFFL) << 8)
                | ((long) bytes[offset + 7] & 0xFFL);
        if ((seconds == 0L) && (fraction == 0L)) {
            return 0L;
        }
        long millis = ((seconds - NTP_TO_UNIX_EPOCH_SECONDS) * 1000L);
        millis += ((fraction * 1000L) >>> 32);
        return millis;
    }

    private static void writeTimestamp(byte[] bytes, int offset, long millis)
    {
        long seconds = (millis / 1000L) + NTP_TO_UNIX_EPOCH_SECONDS;
        long fraction = ((millis % 1000L) << 32) / 1000L;
        bytes[offset] = (byte) (seconds >>> 24);
        bytes[offset + 1] = (byte) (seconds >>> 16);
        bytes[offset + 2] = (byte) (seconds >>> 8);
        bytes[offset + 3] = (byte) seconds;
        bytes[offset + 4] = (byte) (fraction >>> 24);
        bytes[offset + 5] = (byte) (fraction >>> 16);
        bytes[offset + 6] = (byte) (fraction >>> 8);
        bytes[offset + 7] = (byte) fraction;
    }

    private static void reportAndExit(Instant ntpInstant, Instant systemInstant)
    {
        Platform.runLater(() -> {
            try {
                final String msgFormat = StringDecoder.decode("");
                Dialogs.showWarning(Messages.UNTRANSLATED(String.format(msgFormat, ntpInstant, systemInstant)));
                Platform.exit();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            } finally {
                System.exit(0);
            }
        });
    }
}
