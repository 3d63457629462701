package com.alvator.js;

import java.util.HashSet;

import org.mozilla.javascript.ClassShutter;

public class RepertoireClassShutter implements ClassShutter
{
    public void hideClass(String fullClassName)
    {
        m_HiddenClasses.add(fullClassName);
    }
    
    /**
	 * Determines whether a Java class is visible to JavaScript. Every class
	 * is visible except those hidden with hideClass.
	 * 
	 * @param fullClassName
	 *            the full name of the class, including the package name
	 * 
	 * @return true if the class can be accessed from JavaScript, false if not
	 */
    public boolean visibleToScripts(String fullClassName)
    {
        return !m_HiddenClasses.contains(fullClassName);
    }
    
    /**
     * The set of classes that are explicitly
     * hidden from the scripting engine.
     */
    private HashSet<String> m_HiddenClasses = new HashSet<String>();
}
