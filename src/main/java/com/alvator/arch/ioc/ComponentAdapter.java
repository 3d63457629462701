package com.alvator.arch.ioc;

import java.lang.reflect.Constructor;

public final class ComponentAdapter<T> {

	/** Builds a ComponentAdapter with a class */
	public static <T> ComponentAdapter<T> build(Class<T> key,
			Class<? extends T> cls) {
		return new ComponentAdapter<>(key, cls);
	}

	/** Builds a ComponentAdapter with an instance */
	@SuppressWarnings("unchecked")
	public static <T> ComponentAdapter<T> build(Class<T> key, T inst) {
		return new ComponentAdapter<>(key, (Class<? extends T>) inst.getClass(),
				inst);
	}

	/** Constructs a ComponentAdapter with an instance */
	private ComponentAdapter(Class<T> key, Class<? extends T> cls, T inst) {
		m_Key = key;
		m_Class = cls;
		m_Instance = inst;
	}

	/** Constructs a ComponentAdapter with a class */
	private ComponentAdapter(Class<T> key, Class<? extends T> cls) {
		m_Key = key;
		m_Class = cls;
	}

	/** Returns key */
	public Class<T> getKey() {
		return m_Key;
	}

	/** Returns component class */
	public Class<? extends T> getComponentClass() {
		return m_Class;
	}

	/** True if component has been built */
	public synchronized boolean isBuilt() {
		return m_Instance != null;
	}

	/** Gets instance, building if necessary */
	public synchronized T getInstance(Container c) {
		if (m_Instance == null) {
			build(c);
		}
		return m_Instance;
	}

	/** Builds the component */
	@SuppressWarnings("unchecked")
	private void build(Container c) {
		if (m_Building) {
			throw new RuntimeException("Cyclic dependency: "
					+ m_Class.getName());
		}
		m_Building = true;

		try {
			Class<? extends T> cls = getComponentClass();
			Constructor<?>[] ctors = cls.getConstructors();
			if (ctors.length != 1) {
				throw new RuntimeException("Class " + cls.getName()
						+ " has multiple constructors");
			}

			Class<?>[] ctorparams = ctors[0].getParameterTypes();
			Constructor<? extends T> ctor = (Constructor<? extends T>) cls
					.getConstructor(ctorparams);
			Object[] params = new Object[ctorparams.length];
			for (int i = 0; i < ctorparams.length; i++) {
				params[i] = c.get(ctorparams[i]);
			}
			m_Instance = ctor.newInstance(params);
		}
		catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException("Unable to build "
					+ m_Class.getName(), t);
		}
		finally {
			m_Building = false;
		}
	}

	// member data

	private final Class<T> m_Key;

	private final Class<? extends T> m_Class;

	private T m_Instance;

	private boolean m_Building;

}
