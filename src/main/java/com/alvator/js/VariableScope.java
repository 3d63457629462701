/*
 * A Rhino scope object that reports each script assignment that changes a property's value to
 * registered PropertyChangeListeners. The listener list is created on first registration; until
 * then, put stores values directly with no comparison or event.
 */
package com.alvator.js;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class VariableScope extends ScriptableObject
{
    public String getClassName()
    {
        return "VariableScope";
    }

    @Override
    public void put(String name, Scriptable start, Object value)
    {
        if (m_Listeners != null) {
            Object oldValue = super.get(name, start);
            // Assigning an equal value (null matches only null) neither stores nor fires anything.
            if (!equals(oldValue, value)) {
                PropertyChangeEvent ev = new PropertyChangeEvent(this, name, oldValue, value);
                // The value is stored before firing, so listeners reading the scope already see
                // it.
                super.put(name, start, value);
                fire(ev);
            }
        } else {
            super.put(name, start, value);
        }
    }

    private List<PropertyChangeListener> m_Listeners;
    public void addPropertyChangeListener(PropertyChangeListener pcl)
    {
        if (m_Listeners == null)
            m_Listeners = new ArrayList<>();
        m_Listeners.add(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl)
    {
        if (m_Listeners != null)
            m_Listeners.remove(pcl);
    }

    private void fire(PropertyChangeEvent ev)
    {
        // Listeners run in registration order on the assigning thread.
        for (PropertyChangeListener listener : m_Listeners) {
            listener.propertyChange(ev);
        }
    }

    private boolean equals(Object o1, Object o2)
    {
        if (o1 == null)
            return o2 == null;
        return o1.equals(o2);
    }
}
