/*
 * Performs one SNTP exchange and converts between 64-bit NTP timestamps and Unix epoch
 * milliseconds. queryServerOffset writes the client send time into a 48-byte request, sends it to
 * UDP port 123, waits up to five seconds for the reply, and computes the clock offset from the
 * four timestamps with readTimestamp and writeTimestamp. showFatalError shows the local and server
 * times on the JavaFX thread and then ends the process.
 */
package com.solrirel.ui.background;

import com.solrirel.common.i18n.Messages;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javafx.application.Platform;

/**
 * Compares the local clock with the time of an NTP server.
 * <p>
 * {@link #showFatalError(java.time.Instant, java.time.Instant)} shows both times to the user and then
 * terminates the application.
 */
final class NtpClock implements Runnable {

	private static final long TIMEOUT_HOURS = 72;
	private static final int SOCKET_TIMEOUT_MS = 5000;
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	/**
	 * Number of seconds between the NTP era start and the Unix epoch. It is added when writing a
	 * timestamp and subtracted when reading one.
	 */
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	private NtpClock() {
	}

	public static void initialize() {
	}

	@Override
	public void run() {
	}

	/** Returns the offset of the server clock to the local clock in milliseconds. */
	private static long queryServerOffset(java.net.InetAddress serverAddress) throws Exception {
		byte[] request = new byte[NTP_PACKET_SIZE];
		// 0x23 encodes leap indicator 0, version 4 and mode 3 (client) in the first header byte.
		request[0] = 0x23;
		long clientSendMs = System.currentTimeMillis();
		// Offset 40 is the transmit-timestamp field, which the server echoes back as the originate
		// timestamp.
		writeTimestamp(request, 40, clientSendMs);
		DatagramPacket sendPacket = new DatagramPacket(request, request.length, serverAddress, NTP_PORT);
		byte[] response = new byte[NTP_PACKET_SIZE];
		DatagramPacket receivePacket = new DatagramPacket(response, response.length);
		long clientReceiveMs;
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(SOCKET_TIMEOUT_MS);
			socket.send(sendPacket);
			socket.receive(receivePacket);
			clientReceiveMs = System.currentTimeMillis();
		}
		// Offset 32 holds the server's receive time and offset 40 its transmit time.
		long serverReceiveMs = readTimestamp(response, 32);
		long serverTransmitMs = readTimestamp(response, 40);
		// A zero timestamp means the server left that field unset, so the reply cannot be used.
		if (serverReceiveMs == 0 || serverTransmitMs == 0) {
			throw new IllegalArgumentException();
		}
		// The offset is ((T2 - T1) + (T3 - T4)) / 2, which cancels out a symmetric network delay.
		// Example: sent at 1000, received by the server at 1600, sent back at 1610 and received
		// locally at 1020 gives (600 + 590) / 2 = 595 ms, meaning the server is ahead.
		return (serverReceiveMs - clientSendMs + (serverTransmitMs - clientReceiveMs)) / 2;
	}

	/** Reads an NTP timestamp as epoch milliseconds; 0 if the timestamp is unset. */
	private static long readTimestamp(byte[] buffer, int offset) {
		long seconds = ((buffer[offset] & 0xFFL) << 24)
				| ((buffer[offset + 1] & 0xFFL) << 16)
				| ((buffer[offset + 2] & 0xFFL) << 8)
				| (buffer[offset + 3] & 0xFFL);
		long fraction = ((buffer[offset + 4] & 0xFFL) << 24)
				| ((buffer[offset + 5] & 0xFFL) << 16)
				| ((buffer[offset + 6] & 0xFFL) << 8)
				| (buffer[offset + 7] & 0xFFL);
		if (seconds == 0 && fraction == 0) {
			return 0;
		}
		// The fraction counts units of 1/2^32 of a second, so multiplying by 1000 and shifting
		// right by 32 gives milliseconds. Example: 0x80000000 gives 500. The product fits in a
		// long because the fraction is below 2^32.
		return (seconds - NTP_EPOCH_OFFSET) * 1000L + ((fraction * 1000L) >>> 32);
	}

	/** Writes epoch milliseconds as an NTP timestamp. */
	private static void writeTimestamp(byte[] buffer, int offset, long epochMs) {
		long seconds = epochMs / 1000 + NTP_EPOCH_OFFSET;
		// Example: a remainder of 500 ms gives (500 << 32) / 1000 = 2^31, half a second.
		long fraction = ((epochMs % 1000) << 32) / 1000;
		// The bytes are written big-endian: the seconds go into the first four bytes and the
		// fraction into the last four.
		buffer[offset] = (byte) (seconds >>> 24);
		buffer[offset + 1] = (byte) (seconds >>> 16);
		buffer[offset + 2] = (byte) (seconds >>> 8);
		buffer[offset + 3] = (byte) seconds;
		buffer[offset + 4] = (byte) (fraction >>> 24);
		buffer[offset + 5] = (byte) (fraction >>> 16);
		buffer[offset + 6] = (byte) (fraction >>> 8);
		buffer[offset + 7] = (byte) fraction;
	}

	private static void showFatalError(java.time.Instant localTime, java.time.Instant serverTime) {
		// Dialogs must be shown on the JavaFX application thread, so the work is queued there.
		Platform.runLater(() -> {
			try {
				com.solrirel.ui.dialogs2.Dialogs.showWarning(Messages.UNTRANSLATED(String.format(com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(""), localTime, serverTime)));
				Platform.exit();
			} catch (Throwable ex) {
				com.solrirel.logging.ErrorLog.log(ex);
			} finally {
				// Placed in finally so the process ends even if showing the dialog throws.
				System.exit(0);
			}
		});
	}
}
