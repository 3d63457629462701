/*
 * Engine whose dispose also exits the Rhino context its constructor entered.
 */
package com.alvator.js;

import org.mozilla.javascript.Context;

public class LocalJavaScriptEngine extends JavaScriptEngine
{
    @Override
    public void dispose()
    {
        super.dispose();
        Context.exit();
    }
}
