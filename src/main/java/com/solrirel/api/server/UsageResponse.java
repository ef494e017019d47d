/*
 * Carries a reply code and a kill-execution message; Lombok adds getters and setters only, so
 * equals and toString stay Object's.
 */
package com.solrirel.api.server;

import com.solrirel.HumanReadableSettingsProvider;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UsageResponse implements HumanReadableSettingsProvider {
	private String code;
	private String killExecutionMessage;
}
