/*
 * Mutable bean of host and operating-system details; Lombok @Data generates accessors, equals,
 * hashCode and toString.
 */
package com.solrirel.api.server;

import com.solrirel.HumanReadableSettingsProvider;
import lombok.Data;

@Data
public class SystemInformation implements HumanReadableSettingsProvider {
	private String hostName;
	private String osArch;
	private String osName;
	private String osVersion;
}
