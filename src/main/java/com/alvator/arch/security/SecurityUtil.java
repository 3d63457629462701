package com.alvator.arch.security;

import java.security.Principal;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

public class SecurityUtil {
	
	/** Helper method to get a principal of the given type for a subject */
	public static <T extends Principal> T getPrincipal(Subject s, 
			Class<T> t) {
		Set<T> set = s.getPrincipals(t);
		Iterator<T> it = set.iterator();
		if (it.hasNext()) {
			return set.iterator().next();
		}
		return null;
	}
}
