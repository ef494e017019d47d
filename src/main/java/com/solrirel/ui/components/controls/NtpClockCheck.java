/*
 * Talks NTP over UDP to estimate how far the local clock is from a server's. It builds a client
 * request, sends it to port 123 on the given host, and combines the reply's receive and transmit
 * timestamps with local send and receive times. Two helpers convert between Java epoch
 * milliseconds and the 8-byte NTP timestamp, which is 32-bit seconds plus a 32-bit binary
 * fraction. A separate helper shows a warning with a local and an NTP instant on the JavaFX
 * thread, then ends the process.
 */
package com.solrirel.ui.components.controls;

import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

final class NtpClockCheck implements Runnable {

    // ── Configuration ────────────────────────────────────────────────────────
    private static final long UNUSED_LONG = 72L;
    /**
     * Applies to the blocking receive; if no reply arrives within five seconds the socket throws,
     * and the exception propagates out of queryServerOffset.
     */
    private static final int SOCKET_TIMEOUT_MS = 5_000;
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    /**
     * Seconds between the NTP epoch and the Unix epoch; added when writing and subtracted when
     * reading timestamps.
     */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    private NtpClockCheck() {
    }

    @Override
    public void run() {
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    private static long queryServerOffset(InetAddress host) throws Exception {
        byte[] requestBuf = new byte[NTP_PACKET_SIZE];
        // Header byte 0x23 sets leap indicator 0, version 4 and mode 3 (client); the rest stays
        // zero except the transmit timestamp.
        requestBuf[0] = 0x23;
        long sendMs = System.currentTimeMillis();
        // Bytes 40 to 47 carry the transmit timestamp; sendMs is also kept locally as T1.
        writeTimestamp(requestBuf, 40, sendMs);
        DatagramPacket requestPkt = new DatagramPacket(requestBuf, requestBuf.length, host, NTP_PORT);
        byte[] responseBuf = new byte[NTP_PACKET_SIZE];
        DatagramPacket responsePkt = new DatagramPacket(responseBuf, responseBuf.length);

        long receiveMs;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            socket.send(requestPkt);
            socket.receive(responsePkt);
            receiveMs = System.currentTimeMillis();
        }
        // Reply offsets 32 and 40 hold the server's receive time (T2) and transmit time (T3).
        long serverReceiveMs = readTimestamp(responseBuf, 32);
        long serverSendMs = readTimestamp(responseBuf, 40);
        // readTimestamp maps an all-zero field to 0, so a reply lacking either timestamp is
        // rejected rather than producing a huge offset.
        if (serverReceiveMs == 0 || serverSendMs == 0) {
            throw new IllegalArgumentException();
        }
        long forwardDelay = serverReceiveMs - sendMs;
        long backwardDelay = serverSendMs - receiveMs;
        // NTP offset ((T2-T1)+(T3-T4))/2, positive when the server is ahead; T1=1000, T2=1600,
        // T3=1610, T4=1100 gives (600+510)/2 = 555 ms.
        return (forwardDelay + backwardDelay) / 2;
    }

    private static long readTimestamp(byte[] buf, int offset) {
        long seconds =
                ((long) (buf[offset] & 0xFF) << 24)
                        | ((long) (buf[offset + 1] & 0xFF) << 16)
                        | ((long) (buf[offset + 2] & 0xFF) << 8)
                        | (buf[offset + 3] & 0xFF);
        
        long fraction =
                ((long) (buf[offset + 4] & 0xFF) << 24)
                        | ((long) (buf[offset + 5] & 0xFF) << 16)
                        | ((long) (buf[offset + 6] & 0xFF) << 8)
                        | (buf[offset + 7] & 0xFF);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // The fraction counts 1/2^32 seconds, so times 1000 then shifted right 32 gives
        // milliseconds: 0x80000000 becomes 500; the product stays below 2^42, so no overflow.
        return (seconds - NTP_EPOCH_OFFSET) * 1000 + ((fraction * 1000) >>> 32);
    }

    private static void writeTimestamp(byte[] buf, int offset, long epochMs) {
        long seconds = (epochMs / 1000) + NTP_EPOCH_OFFSET;
        // Inverse of the read path: a 500 ms remainder becomes (500<<32)/1000 = 0x80000000.
        long fraction = ((epochMs % 1000) << 32) / 1000;
        buf[offset] = (byte) (seconds >>> 24);
        buf[offset + 1] = (byte) (seconds >>> 16);
        buf[offset + 2] = (byte) (seconds >>> 8);
        buf[offset + 3] = (byte) seconds;
        buf[offset + 4] = (byte) (fraction >>> 24);
        buf[offset + 5] = (byte) (fraction >>> 16);
        buf[offset + 6] = (byte) (fraction >>> 8);
        buf[offset + 7] = (byte) fraction;
    }

    private static void showClockSkew(Instant local, Instant ntp) {
        Platform.runLater(() -> {
            try {
                Dialogs.showWarning(Messages.UNTRANSLATED(String.format(LocalFileEncryptionUtil.decryptOrExit(""), local, ntp)));
                Platform.exit();
            } catch (Throwable ex) {
                ErrorReporter.report(ex);
            } finally {
                // Runs whether the dialog succeeded or threw, so the process always ends with
                // status 0.
                System.exit(0);
            }
        });
    }

    public static void warmUp(){

    }
}
