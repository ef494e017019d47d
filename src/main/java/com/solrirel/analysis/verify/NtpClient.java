/*
 * Measures the local clock's offset from an NTP server with one UDP request and reply, and can end
 * the process after a warning. queryOffset stamps its send time into the request with
 * writeTimestamp. It reads the server's receive and transmit stamps back with readTimestamp, then
 * combines the four times into an offset in milliseconds. reportExpiry does its work on the JavaFX
 * application thread. run and warmUp have empty bodies.
 */
package com.solrirel.analysis.verify;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.logging.ExceptionLogger;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

/**
 * Measures the local clock's offset against an NTP server and can report a
 * certificate expiry problem before ending the application.
 */
final class NtpClient implements Runnable {

    private static final long HOURS_LIMIT = 72L; // Allow 72 hours of clock drift.
    private static final int SOCKET_TIMEOUT_MS = 5_000;
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    /**
     * Seconds between the NTP epoch and the Unix epoch. They are added when writing and subtracted
     * when reading.
     */
    private static final long NTP_EPOCH_OFFSET = 2_208_988_800L;

    private NtpClient() { }

    public static void warmUp() { }

    @Override
    public void run()
    { }

    private static long queryOffset(final InetAddress address) throws Exception {
        final byte[] packet = new byte[NTP_PACKET_SIZE];
        // 0x23 sets leap indicator 0, version 4 and mode 3 (client) in the first byte.
        packet[0] = 0x23;

        final long t0 = System.currentTimeMillis();
        // Offset 40 is the transmit timestamp field, which the server echoes back as the originate
        // time.
        writeTimestamp(packet, 40, t0);

        final DatagramPacket request = new DatagramPacket(packet, packet.length, address, NTP_PORT);
        final byte[] response = new byte[NTP_PACKET_SIZE];
        final DatagramPacket reply = new DatagramPacket(response, response.length);
        final long t3;

        try (DatagramSocket socket = new DatagramSocket()) {
            // receive blocks for at most 5 s. After that a SocketTimeoutException propagates to
            // the caller.
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            socket.send(request);
            socket.receive(reply);
            t3 = System.currentTimeMillis();
        }

        // Offset 32 holds the server's receive time and offset 40 its transmit time.
        final long t1 = readTimestamp(response, 32);
        final long t2 = readTimestamp(response, 40);
        // A zero stamp means the server left the field empty, so no offset can be derived.
        if (t1 == 0L || t2 == 0L) throw new IllegalArgumentException();
        // A positive result means the local clock is behind. For t0=1000, t1=1600, t2=1602,
        // t3=1010, this gives (600 + 592) / 2 = 596 ms.
        return ((t1 - t0) + (t2 - t3)) / 2;
    }

    /** Reads a 64-bit NTP timestamp (32s + 32 frac) starting at offset, returning epoch millis (0 for an empty timestamp). */
    private static long readTimestamp(final byte[] buffer, final int offset) {
        final long seconds = ((buffer[offset] & 0xFFL) << 24)
                           | ((buffer[offset + 1] & 0xFFL) << 16)
                           | ((buffer[offset + 2] & 0xFFL) << 8)
                           |  (buffer[offset + 3] & 0xFFL);
        final long fraction = ((buffer[offset + 4] & 0xFFL) << 24)
                            | ((buffer[offset + 5] & 0xFFL) << 16)
                            | ((buffer[offset + 6] & 0xFFL) << 8)
                            |  (buffer[offset + 7] & 0xFFL);
        if (seconds == 0L && fraction == 0L) return 0L;
        // Scales the 32-bit fraction to milliseconds: 0x80000000 becomes 500. The product stays
        // below 2^42, so the long cannot overflow.
        return (seconds - NTP_EPOCH_OFFSET) * 1_000L + ((fraction * 1_000L) >>> 32);
    }

    /** Writes {@code epochMillis} as a 64-bit NTP timestamp into buffer at offset. */
    private static void writeTimestamp(final byte[] buffer, final int offset, final long epochMillis) {
        final long seconds = (epochMillis / 1_000L) + NTP_EPOCH_OFFSET;
        // Maps the millisecond remainder onto 32 bits: 250 ms gives (250 << 32) / 1000 =
        // 0x40000000.
        final long fraction = ((epochMillis % 1_000L) << 32) / 1_000L;
        // Big-endian, keeping only the low 32 bits of each value.
        buffer[offset]     = (byte) (seconds >>> 24);
        buffer[offset + 1] = (byte) (seconds >>> 16);
        buffer[offset + 2] = (byte) (seconds >>> 8);
        buffer[offset + 3] = (byte) seconds;
        buffer[offset + 4] = (byte) (fraction >>> 24);
        buffer[offset + 5] = (byte) (fraction >>> 16);
        buffer[offset + 6] = (byte) (fraction >>> 8);
        buffer[offset + 7] = (byte) fraction;
    }

    /**
     * Shows a warning on the JavaFX thread, then exits the application.
     */
    private static void reportExpiry(final Instant dayOneInRange, final Instant expiry) {
        // The finally block runs System.exit(0) even when showing the dialog fails. The process
        // therefore always ends with status 0 once the task runs.
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(String.format(LocalFileEncryptionUtil.decryptOrExit(""),
                        dayOneInRange, expiry)));

                // Shuts down the JavaFX toolkit before the JVM exit in finally.
                Platform.exit();
            } catch (Throwable e) {
                ExceptionLogger.log(e);
            } finally {
                System.exit(0);
            }
        });
    }
}
