/*
 * Checked exception whose only payload is a detail string, exposed through a generated getter.
 */
package com.solrirel.actions;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class LicenseCheckException extends Exception {
	private static final long serialVersionUID = 1L;
	private String detail;
}
