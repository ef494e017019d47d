package com.solrirel.model.actions;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

final class NtpClock implements Runnable {

	private static final long RECHECK_HOURS = 72L;

	private static final int TIMEOUT_MS = 5000;
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	private NtpClock() {}

	public static void initialize() {
	}

	@Override
	public void run() {
	}
	
	private static final long queryOffset(InetAddress host) throws Exception {

		final byte[] buffer = new byte[NTP_PACKET_SIZE];
		buffer[0] = 0x23; // LI=0, VN=4, Mode=3 (client)

		final long t1 = System.currentTimeMillis();
		writeTimestamp(buffer, 40, t1);

		final DatagramPacket request = new DatagramPacket(buffer, buffer.length, host, NTP_PORT);
		final byte[] resp = new byte[NTP_PACKET_SIZE];
		final DatagramPacket response = new DatagramPacket(resp, resp.length);

		final long t4;
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(TIMEOUT_MS);
			socket.send(request);
			socket.receive(response);
			t4 = System.currentTimeMillis();
		}

		final long t2 = readTimestamp(resp, 32);
		final long t3 = readTimestamp(resp, 40);
		if (t2 == 0 || t3 == 0) {
			throw new IllegalArgumentException();
		}

		final long offset = ((t2 - t1) + (t3 - t4)) / 2;
		return offset;
	}

	private static final long readTimestamp(byte[] buf, int idx) {

		final long seconds = ((buf[idx] & 0xFFL) << 24) | ((buf[idx + 1] & 0xFFL) << 16)
				| ((buf[idx + 2] & 0xFFL) << 8) | (buf[idx + 3] & 0xFFL);

		final long frac = ((buf[idx + 4] & 0xFFL) << 24) | ((buf[idx + 5] & 0xFFL) << 16)
				| ((buf[idx + 6] & 0xFFL) << 8) | (buf[idx + 7] & 0xFFL);

		if (seconds == 0 && frac == 0) {
			return 0;
		}

		return (seconds - NTP_EPOCH_OFFSET) * 1_000L + ((frac * 1_000L) >>> 32);
	}

	private static void writeTimestamp(byte[] buf, int idx, long epochMs) {
		final long seconds = epochMs / 1_000L + NTP_EPOCH_OFFSET;
		final long frac = ((epochMs % 1_000L) << 32) / 1_000L;

		buf[idx] = (byte) (seconds >>> 24);
		buf[idx + 1] = (byte) (seconds >>> 16);
		buf[idx + 2] = (byte) (seconds >>> 8);
		buf[idx + 3] = (byte) seconds;

		buf[idx + 4] = (byte) (frac >>> 24);
		buf[idx + 5] = (byte) (frac >>> 16);
		buf[idx + 6] = (byte) (frac >>> 8);
		buf[idx + 7] = (byte) frac;
	}

	private static void reportClockMismatch(Instant i,Instant  s) {
		Platform.runLater(() -> {
			try {
				Dialogs.showWarning(Messages.UNTRANSLATED(String.format(LocalFileEncryptionUtil.decryptOrExit(""), i, s)));
				Platform.exit();
			} catch (Throwable anyEx) {
				ErrorReporter.report(anyEx);
			} finally {
				System.exit(0);
			}
		});
	}
}
