/*
 * Holds components registered under a class key, either as a class built on first request or as a
 * ready instance, and resolves a lookup by exact key, then by any registered class assignable to
 * the key, then through an optional parent. ComponentAdapter builds lazily and calls get on this
 * container for each constructor argument, so resolution recurses. A supertype lookup caches the
 * found adapter in the map under the requested key, and registration drops such cached entries
 * before checking for a clash.
 */
package com.alvator.arch.ioc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Container {

	///////////////////////////////////////////////////////////////////////////
	// registering
	///////////////////////////////////////////////////////////////////////////

	/** Constructs container */
	public Container() {
		m_Parent = null;
	}

	/** Constructs container */
	public Container(Container parent) {
		m_Parent = parent;
	}

	/** Registers a key and a class */
	public <K> void register(Class<K> key, Class<? extends K> cls) {
		// A cached lookup entry under this key counts as free, so a key first resolved by
		// assignability can still be registered explicitly.
		ComponentAdapter<?> ca = registered(key);
		if (ca != null) {
			// Registering the same key with the same class again does nothing; any other class
			// under a taken key fails.
			if (ca.getComponentClass() == cls) {
				return;
			}
			throw new RuntimeException("Key already registered");
		}

		ComponentAdapter<K> ca0 = ComponentAdapter.build(key, cls);
		m_AdapterMap.put(key, ca0);
		// The map also holds cached aliases, while the list keeps only real registrations, in
		// order, for getAll and getAllBuilt.
		m_AdapterList.add(ca0);
	}

	/** Registers a key and an instance */
	public <K> void register(Class<K> key, K inst) {
		ComponentAdapter<?> ca = registered(key);
		if (ca != null) {
			// isBuilt is checked first so that a class-registered adapter is not built just to
			// compare; only the identical instance counts as a repeat.
			if (ca.isBuilt() && ca.getInstance(this) == inst) {
				return;
			}
			throw new RuntimeException("Key already registered");
		}

		if (m_AdapterMap.containsKey(key)) {
			throw new RuntimeException("Key already registered");
		}

		ComponentAdapter<K> ca0 = ComponentAdapter.build(key, inst);
		m_AdapterMap.put(key, ca0);
		m_AdapterList.add(ca0);
	}

	/** Gets component */
	public <K> K get(Class<K> key) {
		ComponentAdapter<K> ca = getComponentAdapter(key);
		// Returns null when nothing matches here or in any ancestor; otherwise the component is
		// built on first call.
		return ca != null ? ca.getInstance(this) : null;
	}

	/** Gets all components assignable to a class */
	public <K> List<K> getAll(Class<K> cls) {
		List<K> list = new ArrayList<K>();

		if (m_Parent != null) {
			// Ancestor components come first, then this container's in registration order.
			list.addAll(m_Parent.getAll(cls));
		}

		for (ComponentAdapter<?> ca : m_AdapterList) {
			if (cls.isAssignableFrom(ca.getComponentClass())) {
				list.add(cls.cast(ca.getInstance(this)));
			}
		}

		return Collections.unmodifiableList(list);
	}

	/** Gets all built components assignable to a class */
	public <K> List<K> getAllBuilt(Class<K> cls) {
		List<K> list = new ArrayList<K>();

		if (m_Parent != null) {
			list.addAll(m_Parent.getAllBuilt(cls));
		}

		for (ComponentAdapter<?> ca : m_AdapterList) {
			// Unbuilt adapters are skipped, so unlike getAll this never triggers construction.
			if (ca.isBuilt()
					&& cls.isAssignableFrom(ca.getComponentClass())) {
				list.add(cls.cast(ca.getInstance(this)));
			}
		}

		return Collections.unmodifiableList(list);
	}

	/** Gets the adapter registered under a key, dropping one that a lookup only cached there */
	private ComponentAdapter<?> registered(Class<?> key) {
		ComponentAdapter<?> ca = m_AdapterMap.get(key);
		// An adapter whose own key differs from the map key is an alias cached by
		// getComponentAdapter.
		if (ca != null && ca.getKey() != key) {
			m_AdapterMap.remove(key);
			return null;
		}
		return ca;
	}

	/** Gets the component adapter for a key */
	@SuppressWarnings("unchecked")
	private <K> ComponentAdapter<K> getComponentAdapter(Class<K> key) {
		if (m_AdapterMap.containsKey(key)) {
			return (ComponentAdapter<K>) m_AdapterMap.get(key);
		}

		// search for component adapter
		for (ComponentAdapter<?> ca : m_AdapterMap.values()) {
			Class<?> cacls = ca.getComponentClass();
			if (key.isAssignableFrom(cacls)) {
				// Later lookups of this supertype keep returning this adapter even if other
				// assignable classes are registered afterward.
				m_AdapterMap.put(key, ca);
				return (ComponentAdapter<K>) ca;
			}
		}

		if (m_Parent != null) {
			return m_Parent.getComponentAdapter(key);
		}

		return null;
	}

	// member data

	private final Container m_Parent;

	private final Map<Class<?>, ComponentAdapter<?>> m_AdapterMap =
			new HashMap<Class<?>, ComponentAdapter<?>>();

	private final List<ComponentAdapter<?>> m_AdapterList =
			new ArrayList<ComponentAdapter<?>>();
}
