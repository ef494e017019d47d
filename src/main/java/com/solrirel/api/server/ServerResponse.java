package com.solrirel.api.server;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of a call to the licence service: whether it went through, and if not, why.
 */
@Getter
@AllArgsConstructor
public class ServerResponse {
	private final boolean ok;
	private final String message;
}
