/*
 * Stateless wildcard principal; its name is the public NAME constant, so other code can compare
 * names against it.
 */
package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * This special Principal represents all principals.
 */
public class AllPrincipal implements Principal, Serializable {

	public AllPrincipal() {
	}

	@Override
	public String toString() {
		return "All";
	}

	@Override
	public String getName() {
		return NAME;
	}

	public static final String NAME = "*";

	private static final long serialVersionUID = 2270880949554193529L;
}
