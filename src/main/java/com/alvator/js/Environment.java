package com.alvator.js;

import org.mozilla.javascript.ScriptableObject;

/**
 * A plain scope that pushScope puts in front of the current one.
 */
public class Environment extends ScriptableObject
{
    public String getClassName()
    {
        return "Environment";
    }
}
