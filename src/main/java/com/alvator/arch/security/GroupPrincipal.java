package com.alvator.arch.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A Group Principal, which is a principal that has a name
 * that is a group of principals
 * (as far as the Elixir system is concerned). 
 *
 */
public class GroupPrincipal implements Principal, Serializable {

	public GroupPrincipal(String groupname) {
		m_GroupName = groupname.trim();
	}

	@Override
	public String toString() {
		return "Group(" + m_GroupName + ")";
	}

	@Override
	public String getName() {
		return m_GroupName;
	}

	// member data
	private String m_GroupName;

	private static final long serialVersionUID = -5991617161656576580L;
}
