/*
 * Stateless principal marking an administrator; every instance returns the same fixed name and
 * display text.
 */
package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Administrator Principal.
 */
public class AdminPrincipal implements Principal, Serializable {

	public AdminPrincipal() {
	}

	@Override
	public String toString() {
		return "Admin";
	}

	@Override
	public String getName() {
		return "AdminPrincipal";
	}

	private static final long serialVersionUID = 732061570635809912L;

}
