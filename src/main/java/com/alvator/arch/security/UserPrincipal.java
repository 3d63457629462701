package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A User Principal, which is a principal that has a name
 * (as far as the Elixir system is concerned). 
 *
 */
public class UserPrincipal implements Principal, Serializable {

	public UserPrincipal(String username) {
		m_UserName = username.trim();
	}

	@Override
	public String toString() {
		return "User(" + m_UserName + ")";
	}

	@Override
	public String getName() {
		return m_UserName;
	}

	// member data
	private String m_UserName;

	private static final long serialVersionUID = 2983101950798498463L;
}
