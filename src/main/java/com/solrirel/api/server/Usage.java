/*
 * Mutable bean gathering request, version, machine, license and activation details as strings,
 * plus one silent-activation flag; Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package com.solrirel.api.server;

import com.solrirel.HumanReadableSettingsProvider;
import lombok.Data;

@Data
public class Usage implements HumanReadableSettingsProvider{
	private String requestIp;
	private String currentTimeInMs;
	private String version;
	private String computerId1;
	private String computerId2;
	private String computerId3;
	private String licenseOption;
	private String licenseServer;
	private String licenseKey;
	private String licensee;
	private String period;
	private boolean silentActivation;
	private String silentActivationEmail;
	private String hardwareInfo;
	private String checkSums;
}
