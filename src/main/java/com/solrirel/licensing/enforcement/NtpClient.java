/*
 * Estimates how far the local clock is from an NTP server's clock. queryServerOffset sends one UDP
 * request stamped with the local time and reads two timestamps from the reply. writeTimestamp and
 * readTimestamp convert between Unix milliseconds and the 64-bit NTP fixed-point format.
 * showSkewWarning shows a warning on the JavaFX thread and then ends the process.
 */
package com.solrirel.licensing.enforcement;

import static com.solrirel.common.crypto.StringDecryptor.decryptOrExit;

import com.solrirel.common.i18n.Messages;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.ui.dialogs2.Dialogs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import javafx.application.Platform;

/**
 * Simple NTP client estimating the offset of the local clock.
 */
final class NtpClient implements Runnable{
	private final static long maxSkewHours = 72;
	
	private final static int timeoutMillis = 5000;
	private final static int ntpPort = 123;
	private final static int packetLength = 48;
	
	/**
	 * Seconds between the NTP era start and the Unix epoch; it is added when writing and
	 * subtracted when reading to switch between the two.
	 */
	private final static long ntpEpochOffset = 2208988800L;
	
	/**
	 * Private Constructor
	 */
	private NtpClient() {
	}
	
	@Override
	public void run() {
	}
	
	/**
	 * @param serverAddress
	 * @return clock offset in millis
	 * @throws Exception
	 */
	private static long queryServerOffset(InetAddress serverAddress) throws Exception {
		//request packet
		byte[] requestContent = new byte[packetLength];
		// Sets leap indicator 0, version 4 and mode 3 (client) in the first byte, as the NTP
		// header packs them; the rest of the request stays zero.
		requestContent[0] = 0x23;
		long originateTimestamp = System.currentTimeMillis();
		// Offset 40 is the transmit timestamp field; servers echo it back as the originate
		// timestamp.
		writeTimestamp(requestContent, 40, originateTimestamp);
		DatagramPacket requestPacket = new DatagramPacket(requestContent, requestContent.length, serverAddress, ntpPort);
		byte[] responseContent = new byte[packetLength];
		DatagramPacket responsePacket = new DatagramPacket(responseContent, responseContent.length);
		
		//send packet
		long responseTimestamp = 0;
		try (DatagramSocket s = new DatagramSocket()) {
			// Without a timeout, receive would block forever if the reply is lost; after 5000 ms
			// it throws instead.
			s.setSoTimeout(timeoutMillis);
			s.send(requestPacket);
			s.receive(responsePacket);
			responseTimestamp = System.currentTimeMillis();
		}
		
		//extract time
		long receiveTimestamp = readTimestamp(responseContent, 32);
		// The offset follows ((T2 - T1) + (T3 - T4)) / 2: T1=1000, T2=1600, T3=1610, T4=1200 gives
		// (600 + 410) / 2 = 505 ms, so the server is ahead by about 505 ms.
		long transmitTimestamp = readTimestamp(responseContent, 40);
		
		//validate
		if(receiveTimestamp == 0 || transmitTimestamp == 0) {
			// A zero timestamp means the server left that field unset, so no offset can be
			// computed.
			throw new IllegalArgumentException();
		}
		
		//estimate offset
		return ((receiveTimestamp - originateTimestamp) + (transmitTimestamp - responseTimestamp)) / 2;
	}

	/**
	 * @param buffer
	 * @param offset
	 * @return time in millis since the Unix epoch; 0 if not set
	 */
	private static long readTimestamp(byte[] buffer, int offset) {
		// Masking with 0xff stops sign-extended bytes from corrupting the high bits of the 32-bit
		// big-endian seconds.
		long seconds = ((((long)buffer[offset + 0]) & 0xff) << 24) | ((((long)buffer[offset + 1]) & 0xff) << 16) |
				((((long)buffer[offset + 2]) & 0xff) << 8) | (((long)buffer[offset + 3]) & 0xff);

		// Holds the raw 32-bit binary fraction of a second, read the same way as the seconds.
		long fractionMillis = ((((long)buffer[offset + 4]) & 0xff) << 24) | ((((long)buffer[offset + 5]) & 0xff) << 16) |
				((((long)buffer[offset + 6]) & 0xff) << 8) | (((long)buffer[offset + 7]) & 0xff);

		//initialized?
		if(seconds == 0 && fractionMillis == 0) {
			return 0;
		}
		
		//change epoch
		seconds -= ntpEpochOffset;
		
		//fraction to millis
		long fractionMillis64 = 1000 * fractionMillis;		
		// Multiplying before shifting keeps precision, and the product fits in a long because the
		// fraction is below 2^32; 0x80000000 gives 500 ms.
		return 1000 * seconds + (fractionMillis64 >>> 32);
	}
	
	/**
	 * @param buffer
	 * @param offset
	 * @param timeMillis
	 */
	private static void writeTimestamp(byte[] buffer, int offset, long timeMillis) {
		//change epoch
		long seconds = timeMillis / 1000 + ntpEpochOffset;
		// Scales the leftover millis to a 32-bit fraction: 500 ms gives 2^31.
		long fraction = ((timeMillis % 1000) << 32) / 1000;
		
		// Writes only the low 32 bits of seconds, most significant byte first.
		buffer[offset + 0] = (byte)(seconds >>> 24);
		buffer[offset + 1] = (byte)(seconds >>> 16);
		buffer[offset + 2] = (byte)(seconds >>> 8);
		buffer[offset + 3] = (byte)seconds;

		buffer[offset + 4] = (byte)(fraction >>> 24);
		buffer[offset + 5] = (byte)(fraction >>> 16);
		buffer[offset + 6] = (byte)(fraction >>> 8);
		buffer[offset + 7] = (byte)fraction;
	}
	
	/**
	 * @param actualTime
	 * @param newTime
	 */
	private static void showSkewWarning(Instant actualTime, Instant newTime) {
		// Dialogs must run on the JavaFX application thread; the finally block exits the JVM even
		// if showing the dialog fails.
		Platform.runLater(() -> {
			try {
				//show warning
				Dialogs.showWarning(Messages.UNTRANSLATED(String.format(decryptOrExit(""), actualTime, newTime)));
				Platform.exit();
			} catch(Throwable ex) {
				ErrorReporter.report(ex);
			} finally {
				//exit immediately
				System.exit(0);
			}
		});
	}
	
	public static void preload() {
	}
}
