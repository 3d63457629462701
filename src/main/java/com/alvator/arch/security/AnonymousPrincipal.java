/*
 * Stateless principal marking an anonymous caller; every instance returns the same fixed name and
 * display text.
 */
package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Anonymous Principal.
 */
public class AnonymousPrincipal implements Principal, Serializable {

	public AnonymousPrincipal() {
	}

	@Override
	public String toString() {
		return "Anonymous";
	}

	@Override
	public String getName() {
		return "AnonymousPrincipal";
	}

	private static final long serialVersionUID = 3182543631037745653L;

}
