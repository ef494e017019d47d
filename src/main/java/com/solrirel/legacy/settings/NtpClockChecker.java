/*
 * Compares the system clock with an NTP server on a background thread and shuts the application
 * down when the clock is more than three days behind. startClockCheck is the only way other
 * classes can run it, since the constructor is private.
 */
package com.solrirel.legacy.settings;

import static com.solrirel.api.enums.Translation.UNTRANSLATED;

import com.solrirel.app.core.StringDecoder;
import com.solrirel.logging.ErrorLogger;
import com.solrirel.ui.dialogs.MessageDialog;

import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javafx.application.Platform;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

final class NtpClockChecker implements Runnable {

	private NtpClockChecker() {
	}

	/**
	 * Check system time.
	 * 
	 * Note: Only handle 3 days time tolerance.
	 */
	@Override
	public void run() {
		// Any failure, from name lookup to the NTP exchange, is swallowed, so an unreachable
		// server leaves the application running.
		try {
			NTPUDPClient client = new NTPUDPClient();
			InetAddress inetAddress = InetAddress
					.getByName(StringDecoder.decode(""));
			client.open();
			TimeInfo timeInfo = client.getTime(inetAddress);
			timeInfo.computeDetails();
			// A missing offset counts as zero, making NTP time equal system time so no exit
			// follows.
			long offsetValue = timeInfo.getOffset() == null
					? 0
					: timeInfo.getOffset();
			client.close();
			TimeStamp nowAsTs = TimeStamp
					.getNtpTime(System.currentTimeMillis() + offsetValue);

			// NTP date/time
			LocalDateTime ntpNow = nowAsTs.getDate().toInstant()
					.atZone(ZoneId.systemDefault()).toLocalDateTime();

			// System date/time
			LocalDateTime systemNow = LocalDateTime.now();

			// Only a clock behind by over three days triggers; one running ahead is never caught.
			// For example NTP noon on the 10th against system 11:00 on the 7th triggers.
			if (ntpNow.minusDays(3).isAfter(systemNow)) {
				// The dialog and exit run on the JavaFX thread; the finally block ends the JVM
				// even if the dialog or exit throws.
				Platform.runLater(() -> {
					try {
						MessageDialog
								.showError(UNTRANSLATED(String.format(
										(StringDecoder.decode("")),
										ntpNow, systemNow)));
						Platform.exit();
					} catch (Throwable e) {
						ErrorLogger.log(e);
					} finally {
						System.exit(0);
					}
				});
			}

		} catch (Throwable e1) {
			// Just return -- no output!
		}
	}

	/* Chạy kiểm tra thời gian hệ thống trên một thread riêng. */
	public static void startClockCheck() {
		new Thread(new NtpClockChecker()).start();
	}
}
