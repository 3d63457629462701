package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * An Id Principal, which is a principal that has a numeric id
 * (as far as the Elixir system is concerned)
*/
public class IdPrincipal implements Principal, Serializable {

	public IdPrincipal(final int id) {
		m_Id = id;
	}

	@Override
	public String toString() {
		return "IdPrincipal: " + m_Id;
	}

	public int getId() {
		return m_Id;
	}

	@Override
	public String getName() {
		return String.valueOf(m_Id);
	}

	// member data

	private int m_Id;

	private static final long serialVersionUID = 2983101950798498463L;
}
