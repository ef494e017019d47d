package com.solrirel.ui.dialogs.license2;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.reporting.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

final class NtpTimeCheck implements Runnable {

    private static final long GRACE_HOURS = 72;

    private NtpTimeCheck() {
    }

    public static void prepare() {
    }

    @Override
    public void run() {
    }

    private static final int TIMEOUT_MS = 5000;
    private static final int NTP_PORT = 123;
    private static final int PACKET_LENGTH = 48;
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    private static long queryOffset(InetAddress server) throws Exception {
        byte[] request = new byte[PACKET_LENGTH];
        request[0] = (byte) 0x23; // LI, VN, Mode=3 (client)
        long originate = System.currentTimeMillis();
        writeTimestamp(request, 40, originate);

        DatagramPacket outPacket = new DatagramPacket(request, request.length, server, NTP_PORT);
        byte[] response = new byte[PACKET_LENGTH];
        DatagramPacket inPacket = new DatagramPacket(response, response.length);

        long destination;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            socket.send(outPacket);
            socket.receive(inPacket);
            destination = System.currentTimeMillis();
        }

        long receive = readTimestamp(response, 32);
        long transmit = readTimestamp(response, 40);

        if (receive == 0 || transmit == 0) {
            throw new IllegalArgumentException();
        }

        return ((receive - originate) + (transmit - destination)) / 2;
    }

    private static long readTimestamp(byte[] data, int offset) {
        long seconds = ((long) (data[offset] & 0xff) << 24)
                | ((long) (data[offset + 1] & 0xff) << 16)
                | ((long) (data[offset + 2] & 0xff) << 8)
                | ((long) (data[offset + 3] & 0xff));
        long fraction = ((long) (data[offset + 4] & 0xff) << 24)
                | ((long) (data[offset + 5] & 0xff) << 16)
                | ((long) (data[offset + 6] & 0xff) << 8)
                | ((long) (data[offset + 7] & 0xff));
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        return (seconds - NTP_EPOCH_OFFSET) * 1000 + ((fraction * 1000) >>> 32);
    }

    private static void writeTimestamp(byte[] data, int offset, long epochMillis) {
        long seconds = epochMillis / 1000 + NTP_EPOCH_OFFSET;
        long fraction = ((epochMillis % 1000) << 32) / 1000;
        data[offset] = (byte) (seconds >>> 24);
        data[offset + 1] = (byte) (seconds >>> 16);
        data[offset + 2] = (byte) (seconds >>> 8);
        data[offset + 3] = (byte) seconds;
        data[offset + 4] = (byte) (fraction >>> 24);
        data[offset + 5] = (byte) (fraction >>> 16);
        data[offset + 6] = (byte) (fraction >>> 8);
        data[offset + 7] = (byte) fraction;
    }

    private static void reportTimeMismatch(Instant local, Instant remote) {
        Platform.runLater(() -> {
            try {
                String message = Messages.UNTRANSLATED(String.format(LocalFileEncryptionUtil.decryptOrExit(""), local, remote));
                Dialogs.showWarning(message);
                Platform.exit();
            } catch (Throwable ex) {
                ErrorReporter.report(ex);
            } finally {
                System.exit(0);
            }
        });
    }
}
