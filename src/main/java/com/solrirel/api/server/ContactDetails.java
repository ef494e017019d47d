/*
 * Holds a contact's email, names and opt-in flag, set only through the constructor.
 */
package com.solrirel.api.server;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ContactDetails{
	private String email;
	private String firstName;
	private String lastName;
	private boolean optedIn;
}
