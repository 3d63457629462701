package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * An IP Principal, which is a principal that has a name
 * that is an IP address
 * (as far as the Elixir system is concerned). 
 *
 */
public class IPPrincipal implements Principal, Serializable {

	public IPPrincipal(String ip) {
		m_IP = ip.trim();
	}

	@Override
	public String toString() {
		return "IP(" + m_IP + ")";
	}

	@Override
	public String getName() {
		return m_IP;
	}

	// member data

	private String m_IP;

	private static final long serialVersionUID = -3808003512792638847L;
}
