/*
 * Lombok data object that carries one network adapter's names, MAC address, IPv4 and IPv6
 * addresses and interface type, all as strings.
 */
package com.solrirel.api.server;

import com.solrirel.HumanReadableSettingsProvider;
import lombok.Data;

@Data
public class NetworkAdapterInfo implements HumanReadableSettingsProvider {
	private String name;
	private String displayName;
	private String macAddress;
	private String ipv4;
	private String ipv6;
	private String ifType;
}
