package com.alvator.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;

/**
 * The top-level scope of an engine: the standard JavaScript objects and the Java packages, with
 * importPackage and importClass.
 */
public class Global extends ImporterTopLevel
{
    public Global(Context cx)
    {
        super(cx);
    }
}
