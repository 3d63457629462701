/*
 * Runs script evaluations on one daemon worker thread per manager and blocks the caller until the
 * result is ready, so queued work runs one at a time in submission order. The manager acts as its
 * own ThreadFactory and names the worker after itself. When a GUIMarker is registered, scoped
 * evaluations run on the caller's thread instead. Interrupts and runner failures come back to the
 * caller as ScriptException.
 */
package com.alvator.js;

import com.alvator.arch.Elixir;
import com.alvator.arch.GUIMarker;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.mozilla.javascript.Scriptable;

public class ScriptManager implements ThreadFactory
{
    public ScriptManager(String name)
    {
        m_Name = name;
        // A single-thread executor serializes submitted work and creates its worker through this
        // object's newThread.
        m_Executor = Executors.newSingleThreadExecutor(this);
    }
    
    public Object evaluate(String name, String code) throws ScriptException
    {
        List<Scriptable> emptyList = Collections.emptyList();
        // Unlike the list overload, this path never checks for a GUIMarker and always goes through
        // the executor.
        ScriptRunner sr = new ScriptRunner(emptyList, name, code);
        Object ret = null;
        try
        {
            ret = m_Executor.submit(sr).get(); // wait for result
        }
        catch (InterruptedException ex)
        {
            // The interrupted wait cleared the thread's interrupt flag, so it is set again before
            // wrapping.
            Thread.currentThread().interrupt();
            throw new ScriptException("ScriptManager: " + ex, ex);
        }
        catch (ExecutionException ex)
        {
            // The ExecutionException wraps whatever the runner threw and is kept as the cause.
            throw new ScriptException("ScriptManager: " + ex, ex);
        }
        return ret;
    }
    
    public Object evaluate(Scriptable scope, String name, String code) throws ScriptException
    {
        return evaluate(Collections.singletonList(scope), name, code);
    }
    
    public Object evaluate(List<Scriptable> scopes, String name, String code) throws ScriptException
    {
        // With a GUIMarker registered, evaluation skips the executor and runs synchronously on
        // this thread.
        if (Elixir.get(GUIMarker.class) != null)
        {
            return evaluateLocal(scopes, name, code);
        }
        
        ScriptRunner sr = new ScriptRunner(scopes, name, code);
        Object ret = null;
        try
        {
            ret = m_Executor.submit(sr).get(); // wait for result
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new ScriptException("ScriptManager: " + ex, ex);
        }
        catch (ExecutionException ex)
        {
            throw new ScriptException("ScriptManager: " + ex, ex);
        }
        return ret;
    }
    
    public Object evaluateLocal(List<Scriptable> scopes, String name, String code) throws ScriptException
    {
        ScriptRunner sr = new ScriptRunner(scopes, name, code);
        Object ret = null;
        
        try
        {
            ret = sr.call();
        }
        catch (Exception e)
        {
            // Any Exception from the runner, checked or not, is wrapped; Errors pass through.
            throw new ScriptException("ScriptManager: " + e, e);
        }
        
        return ret;
    }
    
    public void run(Runnable r) throws ScriptException
    {
        try
        {
            m_Executor.submit(r).get(); // wait for result
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            throw new ScriptException("ScriptManager: " + ex, ex);
        }
        catch (ExecutionException ex)
        {
            throw new ScriptException("ScriptManager: " + ex, ex);
        }
    }
    
    public Thread newThread(Runnable r)
    {
        Thread ret = new Thread(r, m_Name);
        ret.setDaemon(true); // an idle script thread does not keep the JVM running
        return ret;
    }

    
    private String m_Name;
    private ExecutorService m_Executor;
}
