package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A Domain Principal, which is a principal that has a name
 * that is a domain
 * (as far as the Elixir system is concerned). 
 *
 */
public class DomainPrincipal implements Principal, Serializable {

	public DomainPrincipal(String domainName) {
		m_DomainName = domainName.trim();
	}

	@Override
	public String toString() {
		return "Domain(" + m_DomainName + ")";
	}

	@Override
	public String getName() {
		return m_DomainName;
	}

	// member data
	private String m_DomainName;

	private static final long serialVersionUID = -9169638981885045998L;
}
