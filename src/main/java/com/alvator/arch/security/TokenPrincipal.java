package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A Token Principal, which is a principal that has a name
 * that is a token
 * (as far as the Elixir system is concerned). 
 *
 */
public class TokenPrincipal implements Principal, Serializable {

	public TokenPrincipal(String token) {
		m_Token = token.trim();
	}

	@Override
	public String toString() {
		return "Token(" + m_Token + ")";
	}

	@Override
	public String getName() {
		return m_Token;
	}

	// member data
	private String m_Token;

	private static final long serialVersionUID = 7700138752888993020L;
}
