/*
 * Measures the offset between the local clock and an NTP server with one client-mode UDP exchange
 * and the usual four-timestamp formula. Helpers convert between Java epoch milliseconds and the
 * 64-bit NTP timestamp format, which is whole seconds since the NTP epoch followed by a 32-bit
 * binary fraction of a second. showMismatchAndExit reports a local/server time pair on the JavaFX
 * thread and then ends the JVM.
 */
package com.solrirel.model.activation;

import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.logging.ErrorLogger;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

final class NtpClock implements Runnable {

	private static final long ntpCheckIntervalHours = 72L;
	private static final int socketTimeoutMillis = 5_000;
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	/**
	 * Seconds between the NTP epoch and the Unix epoch; added when writing and subtracted when
	 * reading timestamps.
	 */
	private static final long NTP_EPOCH_OFFSET = 2_208_988_800L;

	private NtpClock() {
	}

	@Override
	public void run() {
	}

	private static long queryOffset(InetAddress address) throws Exception {
		final byte[] buffer = new byte[NTP_PACKET_SIZE];
		// First header byte: leap indicator 0, version 4, mode 3 (client).
		buffer[0] = 0x23;

		final long originatePrimeMillis = System.currentTimeMillis();
		// Offset 40 is the transmit timestamp field; this local send time is also kept as T1 for
		// the offset formula.
		writeTimestamp(buffer, 40, originatePrimeMillis);

		final DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
		final byte[] responseBuffer = new byte[NTP_PACKET_SIZE];
		final DatagramPacket response = new DatagramPacket(responseBuffer, responseBuffer.length);

		final long destinationPrimeMillis;
		try (final DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(socketTimeoutMillis);
			socket.send(request);
			socket.receive(response);
			// Destination time T4 is taken straight after receive, before the socket closes, to
			// keep it close to the actual arrival.
			destinationPrimeMillis = System.currentTimeMillis();
		}

		final long originateMillis = originatePrimeMillis;
		final long receiveMillis = readTimestamp(responseBuffer, 32);
		final long transmitMillis = readTimestamp(responseBuffer, 40);
		final long destinationMillis = destinationPrimeMillis;

		// readTimestamp returns 0 for an all-zero field, so a reply without receive or transmit
		// time is rejected here.
		if (receiveMillis == 0 || transmitMillis == 0) {
			throw new IllegalArgumentException();
		}

		// Offset = ((T2 - T1) + (T3 - T4)) / 2. Example: T1=1000, T2=1600, T3=1610, T4=1200 gives
		// (600 + 410) / 2 = 505, i.e. the server is about 505 ms ahead; a negative value means the
		// local clock is ahead.
		return ((receiveMillis - originateMillis) + (transmitMillis - destinationMillis)) / 2;
	}

	private static long readTimestamp(byte[] buffer, int offset) {
		// Each byte is masked with 0xFF before widening so sign extension cannot set high bits;
		// the four bytes are read big-endian.
		final long seconds = ((long) (buffer[offset] & 0xFF) << 24) | ((long) (buffer[offset + 1] & 0xFF) << 16)
				| ((long) (buffer[offset + 2] & 0xFF) << 8) | ((long) (buffer[offset + 3] & 0xFF));
		final long fraction = ((long) (buffer[offset + 4] & 0xFF) << 24) | ((long) (buffer[offset + 5] & 0xFF) << 16)
				| ((long) (buffer[offset + 6] & 0xFF) << 8) | ((long) (buffer[offset + 7] & 0xFF));

		if (seconds == 0 && fraction == 0) {
			return 0L;
		}

		// The fraction counts units of 2^-32 seconds, so multiplying by 1000 and shifting right 32
		// gives milliseconds, e.g. 0x80000000 gives 500; the product stays within a long.
		return (seconds - NTP_EPOCH_OFFSET) * 1000L + ((fraction * 1000L) >>> 32);
	}

	private static void writeTimestamp(byte[] buffer, int offset, long millis) {
		final long seconds = (millis / 1000L) + NTP_EPOCH_OFFSET;
		// Inverse of the read conversion: 250 ms gives (250 << 32) / 1000 = 0x40000000.
		final long fraction = ((millis % 1000L) << 32) / 1000L;

		// Big-endian write; each cast keeps only the low 8 bits of the shifted value.
		buffer[offset] = (byte) (seconds >>> 24);
		buffer[offset + 1] = (byte) (seconds >>> 16);
		buffer[offset + 2] = (byte) (seconds >>> 8);
		buffer[offset + 3] = (byte) (seconds);
		buffer[offset + 4] = (byte) (fraction >>> 24);
		buffer[offset + 5] = (byte) (fraction >>> 16);
		buffer[offset + 6] = (byte) (fraction >>> 8);
		buffer[offset + 7] = (byte) (fraction);
	}

	private static void showMismatchAndExit(Instant localTime, Instant ntpTime) {
		// The dialog runs on the JavaFX thread; the finally block ends the process even if the
		// dialog or Platform.exit throws, after logging the error.
		Platform.runLater(() -> {
			try {
				Dialogs.showWarning(Messages.UNTRANSLATED(String.format(LocalFileEncryptionUtil.decryptOrExit(""), localTime, ntpTime)));
				Platform.exit();
			} catch (Throwable e) {
				ErrorLogger.logError(e);
			} finally {
				System.exit(0);
			}
		});
	}

	/** No-op. */
	public static void warmUp() {
	}
}
