/*
 * Measures the offset between the local clock and an NTP server through one SNTP client exchange
 * over UDP, and can show a warning comparing local and server time before shutting the application
 * down. Timestamps move between Unix epoch milliseconds and the 64-bit NTP format, which is 32-bit
 * seconds since 1900 followed by a 32-bit binary fraction. writeTimestamp fills the outgoing
 * packet and readTimestamp decodes the reply. The offset averages the two one-way differences so
 * that symmetric network delay cancels out.
 */
package com.solrirel.ui.integrity2;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.Common;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

final class NtpClient implements Runnable {
    private static final long MAX_DRIFT_HOURS = 72L;
    private static final int SOCKET_TIMEOUT_MS = 5_000;
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final long NTP_EPOCH_OFFSET = 2_208_988_800L; // seconds between
                                                                   // 1900-01-01 and
                                                                   // 1970-01-01

    private NtpClient() {
    }

    public static void preload() {
        // no-op
    }

    @Override
    public void run() {
    }

    /**
     * Query an NTP server and return the local-to-server clock offset in
     * milliseconds.
     */
    private static long queryOffset(InetAddress server) throws Exception {
        byte[] buffer = new byte[NTP_PACKET_SIZE];
        buffer[0] = 0b00_100_011; // LI=0, VN=4, Mode=3 (client)

        // The client send time (t1) goes into the transmit field at offset 40, and the same value
        // is reused as t1 in the offset formula.
        long clientSend = System.currentTimeMillis();
        writeTimestamp(buffer, 40, clientSend);

        DatagramPacket request = new DatagramPacket(buffer, buffer.length, server, NTP_PORT);
        byte[] responseBuffer = new byte[NTP_PACKET_SIZE];
        DatagramPacket response = new DatagramPacket(responseBuffer, responseBuffer.length);

        long clientReceive;
        // The socket closes after one send and receive. If no reply arrives within five seconds,
        // receive throws SocketTimeoutException to the caller.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            socket.send(request);
            socket.receive(response);
            clientReceive = System.currentTimeMillis();
        }

        // In the reply, offset 32 holds the server receive time (t2) and offset 40 the server
        // transmit time (t3).
        long serverReceive = readTimestamp(responseBuffer, 32);
        long serverTransmit = readTimestamp(responseBuffer, 40);

        // A zero timestamp means the field was unset. Using it would produce a huge bogus offset.
        if (serverReceive == 0L || serverTransmit == 0L) {
            throw new IllegalArgumentException();
        }

        // With t1=1000, t2=1600, t3=1610, t4=1020, the offset is (600+590)/2 = 595 ms, so the
        // local clock is 595 ms behind the server.
        return ((serverReceive - clientSend) + (serverTransmit - clientReceive)) / 2L;
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = ((long) (buffer[offset] & 0xff) << 24)
                | ((long) (buffer[offset + 1] & 0xff) << 16)
                | ((long) (buffer[offset + 2] & 0xff) << 8)
                | (long) (buffer[offset + 3] & 0xff);
        long fraction = ((long) (buffer[offset + 4] & 0xff) << 24)
                | ((long) (buffer[offset + 5] & 0xff) << 16)
                | ((long) (buffer[offset + 6] & 0xff) << 8)
                | (long) (buffer[offset + 7] & 0xff);

        // An all-zero field returns 0 so callers can detect it, instead of being converted into a
        // large negative epoch value.
        if (seconds == 0L && fraction == 0L) {
            return 0L;
        }

        // The fraction counts units of 2^-32 s. For example, 0x80000000 gives (2^31*1000)>>>32 =
        // 500 ms.
        return (seconds - NTP_EPOCH_OFFSET) * 1000L + ((fraction * 1000L) >>> 32);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long epochMillis) {
        // This is the inverse of readTimestamp. A 250 ms remainder becomes (250<<32)/1000 = 2^30,
        // a quarter second.
        long seconds = epochMillis / 1000L + NTP_EPOCH_OFFSET;
        long fraction = ((epochMillis % 1000L) << 32) / 1000L;

        // NTP fields are big-endian, and each cast keeps the low 8 bits of its shift.
        buffer[offset] = (byte) (seconds >>> 24);
        buffer[offset + 1] = (byte) (seconds >>> 16);
        buffer[offset + 2] = (byte) (seconds >>> 8);
        buffer[offset + 3] = (byte) seconds;
        buffer[offset + 4] = (byte) (fraction >>> 24);
        buffer[offset + 5] = (byte) (fraction >>> 16);
        buffer[offset + 6] = (byte) (fraction >>> 8);
        buffer[offset + 7] = (byte) fraction;
    }

    private static void showDriftWarning(Instant localTime, Instant serverTime) {
        // The dialog runs on the JavaFX thread. Afterwards the finally block ends the JVM with
        // status 0, even if showing the dialog failed.
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(String.format(Common.decryptOrExit(""), localTime, serverTime)));
                Platform.exit();
            } catch (Throwable e) {
                ErrorReporter.reportError(e);
            } finally {
                System.exit(0);
            }
        });
    }
}
