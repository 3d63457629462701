/*
 * Stateless principal for changing passwords whose name equals its display text; it does not
 * implement Serializable.
 */
package com.alvator.arch.security;

import java.security.Principal;

/**
 * Special Principal for changing passwords
 */
public class ChangePasswordPrincipal implements Principal {

	public ChangePasswordPrincipal() {
	}

	@Override
	public String toString() {
		return "ChangePassword";
	}

	@Override
	public String getName() {
		return toString();
	}

}
