/*
 * Adapts an ElxLoggerJ to the ILogger interface by forwarding each call unchanged to the wrapped
 * logger. JavaScriptEngine wraps one in a PrivilegedJavaProxy and exposes it to scripts under the
 * name Log.
 */
package com.alvator.js;

import com.alvator.arch.ElxLoggerJ;

public class LoggerProxy implements ILogger
{
    public LoggerProxy(ElxLoggerJ logger)
    {
        m_Logger = logger;
    }
    
    public void debug(Object message)
    {
        m_Logger.debug(message);
    }

    public void error(Object message, Throwable t)
    {
        m_Logger.error(message, t);        
    }

    public void error(Object message)
    {
        m_Logger.error(message);
    }

    public void info(Object message)
    {
        m_Logger.info(message);
    }

    public boolean isDebugEnabled()
    {
        return m_Logger.isDebugEnabled();
    }
    
    public boolean isInfoEnabled()
    {
        return m_Logger.isInfoEnabled();
    }

    public void warn(Object message, Throwable t)
    {
        m_Logger.warn(message, t);
    }
    
    public void warn(Object message)
    {
        m_Logger.warn(message);
    }
    
    /**
     * Set once by the constructor; every method dereferences it, so it must not be null.
     */
    private ElxLoggerJ m_Logger;
}
