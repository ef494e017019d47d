package com.solrirel.licensing.support;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The data a floating licence's signature covers: the licensee and the licence's terms as the
 * licence text states them.
 */
public final class LicenseInfo {

	private final String email;
	private final String user;
	private final String country;
	private final int validityPeriod;
	private final int quantity;
	private final String hardwareId;

	public LicenseInfo(String email, String user, String country, int validityPeriod, int quantity, String hardwareId) {
		this.email = email;
		this.user = user;
		this.country = country;
		this.validityPeriod = validityPeriod;
		this.quantity = quantity;
		this.hardwareId = hardwareId;
	}

	/**
	 * The fields in constructor order, texts as length-prefixed UTF-8 (a missing one as empty), so
	 * two different field sets never give the same bytes.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeUTF(email == null ? "" : email);
			out.writeUTF(user == null ? "" : user);
			out.writeUTF(country == null ? "" : country);
			out.writeInt(validityPeriod);
			out.writeInt(quantity);
			out.writeUTF(hardwareId == null ? "" : hardwareId);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
