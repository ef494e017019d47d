/*
 * Builds and parses 48-byte SNTP packets over UDP port 123 to estimate how far the local clock is
 * from a time server's clock. query stamps the request with the local send time via
 * writeTimestamp, waits for the reply, reads the server's receive and transmit timestamps with
 * readTimestamp and averages the two differences. showTimeError shows a warning with both instants
 * on the JavaFX thread and then ends the process. run and init have empty bodies.
 */
package com.solrirel.ui.dialogs;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

// Minimal SNTP client for checking the local clock against a time server
final class SntpClient implements Runnable {
    private static final long MAX_AGE_HOURS = 72L;

    private static final int SOCKET_TIMEOUT_MS = 5 * 1_000;
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;

    /**
     * Seconds between the NTP era start and the Unix epoch, added when writing and subtracted when
     * reading timestamps.
     */
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    private SntpClient() {
        return;
    }

    @Override
    public void run() {
        // currently does nothing
    }

    // Returns the estimated offset in milliseconds of the server clock relative to the local clock
    private static long query(final InetAddress hostAddr) throws Exception {
        byte[] NTP_MESSAGE = new byte[NTP_PACKET_SIZE];

        // Header byte 35 is binary 00 100 011: leap indicator 0, version 4, mode 3 (client).
        NTP_MESSAGE[0] = 35;

        final long requestTime = System.currentTimeMillis();
        // Offset 40 is the transmit timestamp field; the same send time is kept in requestTime for
        // the offset calculation.
        writeTimestamp(NTP_MESSAGE, 40, requestTime);

        final DatagramPacket request = new DatagramPacket(NTP_MESSAGE, NTP_MESSAGE.length, hostAddr, NTP_PORT);
        final byte[] buf = new byte[NTP_PACKET_SIZE];
        final DatagramPacket response = new DatagramPacket(buf, buf.length);

        final long responseTicks;
        try (final DatagramSocket socket = new DatagramSocket()) {
            // Without this receive could block indefinitely; after five seconds it throws and
            // query propagates the exception.
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            socket.send(request);
            socket.receive(response);

            responseTicks = System.currentTimeMillis();
        }

        final long responseTimestamp = readTimestamp(buf, 32);
        final long serverTimestamp = readTimestamp(buf, 40);

        // A zero field means the server left it unset, so the reply is rejected. Otherwise the
        // offset is ((server receive - local send) + (server transmit - local arrival)) / 2; e.g.
        // send 1000, receive 1600, transmit 1610, arrival 1020 gives (600 + 590) / 2 = 595 ms, the
        // server being ahead.
        if ((responseTimestamp != 0) && (serverTimestamp != 0)) {
            return ((responseTimestamp - requestTime) + (serverTimestamp - responseTicks)) / 2;
        } else {
            throw new IllegalArgumentException();
        }
    }

    // Converts a 64-bit NTP timestamp to Unix epoch milliseconds, 0 if the timestamp is unset
    private static long readTimestamp(final byte[] buf, final int offset) {
        // Both halves are assembled big-endian as unsigned 32-bit values in a long, so bytes above
        // 0x7F do not sign-extend.
        final long seconds = ((long) (buf[offset] & 0xFF) << 24) | ((long) (buf[offset + 1] & 0xFF) << 16)
                | ((long) (buf[offset + 2] & 0xFF) << 8) | ((long) (buf[offset + 3] & 0xFF));
        final long fraction = ((long) (buf[offset + 4] & 0xFF) << 24) | ((long) (buf[offset + 5] & 0xFF) << 16)
                | ((long) (buf[offset + 6] & 0xFF) << 8) | ((long) (buf[offset + 7] & 0xFF));

        if ((seconds == 0L) && (fraction == 0L)) {
            return 0L;
        }

        final long seconds2 = seconds - NTP_EPOCH_OFFSET_SECONDS;
        // The fraction counts units of 2^-32 second; e.g. 0x80000000 gives (0x80000000 * 1000) >>>
        // 32 = 500 ms.
        return (seconds2 * 1000L) + ((fraction * 1000L) >>> 32);
    }

    private static void writeTimestamp(final byte[] NTP_MESSAGE, final int offset, final long timestamp) {
        final long seconds = (timestamp / 1000L) + NTP_EPOCH_OFFSET_SECONDS;
        // Inverse of readTimestamp: e.g. 1500 ms gives seconds 1 plus the epoch offset and
        // fraction (500 << 32) / 1000 = 0x80000000.
        final long fraction = ((timestamp % 1000L) << 32) / 1000L;

        NTP_MESSAGE[offset] = (byte) (seconds >>> 24);
        NTP_MESSAGE[offset + 1] = (byte) (seconds >>> 16);
        NTP_MESSAGE[offset + 2] = (byte) (seconds >>> 8);
        NTP_MESSAGE[offset + 3] = (byte) (seconds >>> 0);

        NTP_MESSAGE[offset + 4] = (byte) (fraction >>> 24);
        NTP_MESSAGE[offset + 5] = (byte) (fraction >>> 16);
        NTP_MESSAGE[offset + 6] = (byte) (fraction >>> 8);
        NTP_MESSAGE[offset + 7] = (byte) (fraction >>> 0);
    }

    private static void showTimeError(final Instant local, final Instant ntp) {
        // JavaFX dialogs must be shown on the application thread, hence runLater.
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(String.format(LocalFileEncryptionUtil.decryptOrExit(""), local, ntp)));
                Platform.exit();
            } catch (final Throwable t) {
                ErrorReporter.report(t);
            } finally {
                // Ends the JVM with status 0 whether the dialog and Platform.exit succeeded or an
                // error was reported.
                System.exit(0);
            }
        });
    }

    public static void init() {
        return;
    }
}
