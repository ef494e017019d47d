/*
 * Measures how far the local clock differs from an NTP server's over UDP, and can warn the user
 * about a wrong clock on the JavaFX thread and then end the program. queryOffset builds a 48-byte
 * client request with writeTimestamp, sends it, and waits up to five seconds for one reply. It
 * then decodes the server's receive and transmit stamps with readTimestamp. The helpers share no
 * state; they convert between Unix milliseconds and NTP's format of seconds counted from 1900 plus
 * a 32-bit binary fraction.
 */
package com.solrirel.common.ntp;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.util.Util;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

final class NtpClient implements Runnable {

	private static final long UPDATE_INTERVAL_HOURS = 72;
	private static final int SOCKET_TIMEOUT_MS = 5000;
	private static final int NTP_PORT = 123;
	private static final int PACKET_LENGTH = 48;
	/**
	 * Seconds between the NTP and Unix epochs: 70 years of 365 days plus 17 leap days, times
	 * 86400.
	 */
	private static final long NTP_EPOCH_OFFSET = 2_208_988_800L;

	private NtpClient() {
		// static only
	}

	@Override
	public void run() {
	}

	private static long queryOffset(InetAddress address) throws Exception {
		byte[] buffer = new byte[PACKET_LENGTH];
		buffer[0] = 0x23; // LI 00, VN 100, MODE 011
		long clientSentMillis = System.currentTimeMillis();
		writeTimestamp(buffer, 40, clientSentMillis);
		DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
		byte[] response = new byte[PACKET_LENGTH];
		DatagramPacket replyPacket = new DatagramPacket(response, response.length);
		long clientReceivedMillis;
		// try-with-resources closes the socket even when receive times out; the
		// SocketTimeoutException then propagates to the caller.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(SOCKET_TIMEOUT_MS);
			socket.send(request);
			socket.receive(replyPacket);
			clientReceivedMillis = System.currentTimeMillis();
		}

		long serverReceiveMillis = readTimestamp(response, 32);
		long serverTransmitMillis = readTimestamp(response, 40);
		// readTimestamp returns zero only for an all-zero field, so an empty server stamp aborts
		// rather than producing a bogus offset.
		if (serverReceiveMillis == 0 || serverTransmitMillis == 0) {
			throw new IllegalArgumentException();
		}
		// Example: sent at 1000, server received at 1600, server sent at 1610, reply arrived at
		// 1210; ((600) + (400)) / 2 = 500, meaning the server clock is 500 ms ahead. A negative
		// result means the local clock is ahead.
		return ((serverReceiveMillis - clientSentMillis) + (serverTransmitMillis - clientReceivedMillis)) / 2;
	}

	private static long readTimestamp(byte[] buffer, int offset) {
		// Big-endian read; masking with 0xFFL stops sign extension, so a byte 0x80 contributes
		// 128, not -128.
		long seconds = ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16) | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
		long fraction = ((buffer[offset + 4] & 0xFFL) << 24) | ((buffer[offset + 5] & 0xFFL) << 16) | ((buffer[offset + 6] & 0xFFL) << 8) | (buffer[offset + 7] & 0xFFL);
		if (seconds == 0 && fraction == 0) {
			return 0;
		}
		// fraction is below 2^32, so fraction * 1000 fits in a long, and the unsigned shift by 32
		// divides by 2^32; fraction 0x80000000 gives 500 ms.
		return (seconds - NTP_EPOCH_OFFSET) * 1000L + ((fraction * 1000L) >>> 32);
	}

	private static void writeTimestamp(byte[] buffer, int offset, long millis) {
		long seconds = (millis / 1000L) + NTP_EPOCH_OFFSET;
		// Inverse of the read: 250 ms becomes (250 << 32) / 1000 = 0x40000000, a quarter of the
		// 32-bit range.
		long fraction = ((millis % 1000L) << 32) / 1000L;
		buffer[offset] = (byte) (seconds >>> 24);
		buffer[offset + 1] = (byte) (seconds >>> 16);
		buffer[offset + 2] = (byte) (seconds >>> 8);
		buffer[offset + 3] = (byte) seconds;
		buffer[offset + 4] = (byte) (fraction >>> 24);
		buffer[offset + 5] = (byte) (fraction >>> 16);
		buffer[offset + 6] = (byte) (fraction >>> 8);
		buffer[offset + 7] = (byte) fraction;
	}

	private static void showTimeWarning(Instant correctDate, Instant localDate) {
		// The dialog must run on the JavaFX application thread. The finally block ends the JVM
		// even if showing the dialog or Platform.exit throws, after the error has been reported.
		Platform.runLater(() -> {
			try {
				Dialogs.showWarning(Messages.UNTRANSLATED(String.format(Util.decryptLegacy(""), correctDate, localDate)));
				Platform.exit();
			} catch (Throwable t) {
				ErrorReporter.report(t);
			} finally {
				System.exit(0);
			}
		});
	}

	public static void start() {
	}
}
