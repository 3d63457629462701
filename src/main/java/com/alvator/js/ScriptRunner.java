/*
 * Pushes each listed scope in list order onto the engine from JavaScriptEngine.getInstance,
 * evaluates the code under the given name, then pops the scopes whether evaluation returns or
 * throws.
 */
package com.alvator.js;

import java.util.List;
import java.util.concurrent.Callable;

import org.mozilla.javascript.Scriptable;

/**
 * Evaluates code on the calling thread's engine, inside the given scopes.
 */
public class ScriptRunner implements Callable<Object>
{
    public ScriptRunner(List<Scriptable> scopes, String name, String code)
    {
        m_Scopes = scopes;
        m_Name = name;
        m_Code = code;
    }

    public Object call() throws ScriptException
    {
        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        for (Scriptable s : m_Scopes)
        {
            engine.pushScope(s);
        }
        try
        {
            return engine.evaluate(m_Name, m_Code);
        }
        finally
        {
            // Pops as many scopes as were pushed, so the engine's scope stack returns to its
            // earlier depth; an empty list pops nothing.
            for (int i = 0; i < m_Scopes.size(); i++)
            {
                engine.popScope();
            }
        }
    }

    private List<Scriptable> m_Scopes;
    private String m_Name;
    private String m_Code;
}
