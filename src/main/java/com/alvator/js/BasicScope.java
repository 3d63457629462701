/*
 * Acts as a Rhino scope that puts a Java map of named values in front of the ScriptableObject's
 * own properties. Lookups try the map first and fall back to the superclass. Script assignments
 * change the map only for names it already holds. New names become ordinary script properties.
 * Character values reach scripts as one-character strings, and BigDecimal values are wrapped
 * through the current Context's WrapFactory.
 */
package com.alvator.js;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class BasicScope extends ScriptableObject {
  public BasicScope() {
  }

  /**
   * Copies only rs's map entries; properties that scripts added to rs through the superclass are
   * not carried over.
   */
  public BasicScope(BasicScope rs) {
    m_Map.putAll(rs.m_Map);
  }

  public BasicScope(Map<String, ? extends Object> map) {
    m_Map.putAll(map);
  }

  public void put(String name, Object value) {
    m_Map.put(name, value);
  }

  public void put(String name, Object value, Class<?> asInterface) {
    // When the proxy check passes for asInterface, the map stores the proxy returned by getProxy
    // instead of value; null values are stored as-is.
    if (value != null && PrivilegedJavaProxy.shouldWrapWithDoPrivileged(asInterface)) {
      put(name, PrivilegedJavaProxy.getProxy(asInterface, value));
    } else {
      put(name, value);
    }
  }

  public void putAll(Map<String, ? extends Object> map) {
    m_Map.putAll(map);
  }

  public String getClassName() {
    return "BasicScope";
  }

  @Override
  public boolean has(String name, Scriptable start) {
    if (m_Map.containsKey(name)) {
      return true;
    }
    return super.has(name, start);
  }

  @Override
  public Object get(String name, Scriptable start) {
    Object ret = m_Map.get(name);
    // A missing key and a key mapped to null both fall through to the superclass lookup.
    if (ret == null) {
      ret = super.get(name, start);
    }
    // Expose characters to JS as strings
    if (ret instanceof Character) {
      ret = String.valueOf(((Character) ret).charValue());
    // Expose BigDecimal to JS as a wrapped Java object
    } else if (ret instanceof BigDecimal) {
      // Needs a Context associated with the current thread, so this branch works only while a
      // script is running.
      Context cxt = Context.getCurrentContext();
      ret = cxt.getWrapFactory().wrap(cxt, this, ret, null);
    }
    return ret;
  }

  @Override
  public void put(String name, Scriptable start, Object value) {
    // Existing map names are overwritten in the map, so Java code reading m_Map sees script
    // updates; new names never enter the map.
    if (m_Map.containsKey(name)) {
      m_Map.put(name, value);
    } else {
      super.put(name, start, value);
    }
  }

  private Map<String, Object> m_Map = new HashMap<String, Object>();
}
