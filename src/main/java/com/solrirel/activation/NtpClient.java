/*
 * Holds the parts of an NTP clock check. queryOffset sends one client packet over UDP and
 * estimates the server clock's lead over the local one. writeTimestamp and readTimestamp convert
 * between Java epoch milliseconds and 64-bit NTP timestamps. reportMismatch shows a warning with
 * both times on the JavaFX thread and then ends the process.
 */
package com.solrirel.activation;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.util.StringDecoder;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

final class NtpClient implements Runnable {

    private static final long CHECK_INTERVAL_HOURS = 72;
    private static final int SOCKET_TIMEOUT_MS = 5000;

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    /**
     * Seconds between the NTP epoch and the Unix epoch that currentTimeMillis counts from.
     */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;


    private NtpClient() {
    }

    @Override
    public void run() {

    }

    private static long queryOffset(InetAddress host) throws Exception {
        byte[] buf = new byte[NTP_PACKET_SIZE];
        buf[0] = (byte) 0x23; // LI=0, VN=4, Mode=3 (client)

        long t0 = System.currentTimeMillis();
        // t0 goes into the transmit timestamp field at byte 40.
        writeTimestamp(buf, 40, t0);

        DatagramPacket request = new DatagramPacket(buf, buf.length, host, NTP_PORT);
        DatagramPacket response = new DatagramPacket(new byte[NTP_PACKET_SIZE], NTP_PACKET_SIZE);

        long t3;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            socket.send(request);
            // receive blocks at most SOCKET_TIMEOUT_MS and then throws SocketTimeoutException to
            // the caller.
            socket.receive(response);
            t3 = System.currentTimeMillis();
        }

        byte[] r = response.getData();
        // Server receive (byte 32) and transmit (byte 40) timestamps.
        long t1 = readTimestamp(r, 32);
        long t2 = readTimestamp(r, 40);
        // Zero means readTimestamp found an unset field, so the reply is rejected rather than
        // yielding a huge offset.
        if (t1 == 0 || t2 == 0) throw new IllegalArgumentException();
        // E.g. t0=1000, t1=1600, t2=1610, t3=1020 give (600+590)/2 = 595 ms, so the server is
        // about 595 ms ahead.
        return ((t1 - t0) + (t2 - t3)) / 2;
    }

    private static long readTimestamp(byte[] buf, int offset) {
        long seconds = ((long) (buf[offset] & 0xFF) << 24)
                | ((long) (buf[offset + 1] & 0xFF) << 16)
                | ((long) (buf[offset + 2] & 0xFF) << 8)
                | ((long) (buf[offset + 3] & 0xFF));
        long fraction = ((long) (buf[offset + 4] & 0xFF) << 24)
                | ((long) (buf[offset + 5] & 0xFF) << 16)
                | ((long) (buf[offset + 6] & 0xFF) << 8)
                | ((long) (buf[offset + 7] & 0xFF));
        if (seconds == 0 && fraction == 0) return 0;
        // The fraction counts units of 2^-32 s, so times 1000 shifted right 32 gives ms, e.g.
        // 0x80000000 gives 500; the product stays under 2^42.
        return (seconds - NTP_EPOCH_OFFSET) * 1000 + ((fraction * 1000) >>> 32);
    }

    private static void writeTimestamp(byte[] buf, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
        // E.g. 1500 ms gives (500<<32)/1000 = 2^31, half a second.
        long fraction = ((millis % 1000) << 32) / 1000;
        // Big-endian; each byte cast keeps only the low bits, so only 32 bits of each value are
        // written.
        buf[offset] = (byte) (seconds >>> 24);
        buf[offset + 1] = (byte) (seconds >>> 16);
        buf[offset + 2] = (byte) (seconds >>> 8);
        buf[offset + 3] = (byte) seconds;
        buf[offset + 4] = (byte) (fraction >>> 24);
        buf[offset + 5] = (byte) (fraction >>> 16);
        buf[offset + 6] = (byte) (fraction >>> 8);
        buf[offset + 7] = (byte) fraction;
    }

    private static void reportMismatch(Instant localTime, Instant networkTime) {
        // Dialogs must be shown on the JavaFX application thread.
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(
                        String.format(
                                StringDecoder.decryptOrExit(""),
                                localTime, networkTime)
                ));
                Platform.exit();
            } catch (Throwable th) {
                ErrorReporter.report(th);
            } finally {
                // Runs whether the dialog succeeded or threw, so the process exits with status 0
                // either way.
                System.exit(0);
            }
        });
    }

    public static void init() {

    }
}
