package com.alvator.js;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IServer;
import com.alvator.arch.ServerImpl;
import com.alvator.arch.TerminateException;
import com.alvator.arch.util.URLUtil;
import com.alvator.v2.repository.FileObject;
import com.alvator.v2.repository.Repository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.SecurityController;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

public class JavaScriptEngine
{
    public static final String OPTIMIZATION = "elixir.js.optimizationLevel";

    public static final String JAVASCRIPT_CODESOURCE_USER   = "http://www.scriptvendor.example/user/javascript";
    public static final String JAVASCRIPT_CODESOURCE_SYSTEM = "http://www.scriptvendor.example/system/javascript";

    /**
     * Get thread-local engine object
     * 
     * @return The engine
     */
    public static JavaScriptEngine getInstance()
    {
        JavaScriptEngine engine = m_ThreadEngine.get();

        if (engine == null)
        {
            engine = new JavaScriptEngine();
            m_ThreadEngine.set(engine);
        }

        return engine;
    }

    /**
     * Dispose of thread-local engine object
     */
    public static void disposeInstance()
    {
        JavaScriptEngine engine = m_ThreadEngine.get();

        if (engine != null)
        {
            m_ThreadEngine.set(null);
            Context.exit();
        }
    }

    /**
     * Constructor.
     */
    protected JavaScriptEngine()
    {
        String opt = System.getProperty(OPTIMIZATION);

        if (opt != null && opt.trim().length() > 0)
        {
            try
            {
                m_OptimizationLevel = Integer.parseInt(opt);
            }
            catch (NumberFormatException nfe)
            {
                // keep the default optimization level
            }
        }

        m_ScriptableCache = new HashMap<Object, Scriptable>();

        m_Context = Context.enter();
        try
        {
            m_Context.setSecurityController(m_SecurityController);
        }
        catch (SecurityException se)
        {
            // the security controller may already be installed on this context;
            // the exception is ignored
        }

        try
        {
            m_Context.setClassShutter(m_ClassShutter);
        }
        catch (SecurityException se)
        {
            // the class shutter may already be installed on this context;
            // the exception is ignored
        }

        m_Context.setApplicationClassLoader(Thread.currentThread()
                .getContextClassLoader());

        m_UndefinedValue = Context.getUndefinedValue();

        m_Context.setOptimizationLevel(m_OptimizationLevel);

        m_Context.setErrorReporter(m_ErrorReporter);

        reset();
    }

    /**
     * Set the {@link ErrorReporter} for the underlying script engine.
     * 
     * @param er
     *            The {@link ErrorReporter}
     *            
     */
    public void setErrorReporter(ErrorReporter er)
    {
        m_ErrorReporter = er;
        m_Context.setErrorReporter(m_ErrorReporter);
    }

    /**
     * Reset the engine by defining intrinsic JavaScript objects.
     * Log, Server.
     */

    public void reset()
    {
        m_ScriptableCache.clear();

        m_Global = new Global(m_Context);
        m_Scope = m_Global;
        
        declareBean("Log", m_ExecLog);
        declareBean("Server", m_Server);
    }

    /**
     * Convert a Java Object to a Rhino Scriptable.
     * 
     * @param o
     *            The item to convert
     * @return The corresponding Scriptable
     */

    public Scriptable toScriptable(Object o)
    {
        Scriptable ret = m_ScriptableCache.get(o);

        if (ret == null)
        {
            ret = Context.toObject(o, m_Scope);

            // wrap the converted object in a new object that uses it as
            // its prototype
            Scriptable newScope = m_Context.newObject(ret);

            // newObject sets the parent of the returned object to the
            // scope, so that relationship is removed here.
            newScope.setPrototype(ret);
            newScope.setParentScope(null);
            m_ScriptableCache.put(o, newScope);
            ret = newScope;
        }

        return ret;
    }

    /**
     * Push a new 'Environment' scope into the scope chain
     */
    public void pushScope()
    {
        Scriptable env = new Environment();
        env.setPrototype(m_Scope);
        pushScope(env);
    }
    
    public void pushScope(Scriptable s)
    {
        s.setParentScope(m_Scope);
        m_Scope = s;
    }
    
    /**
     * Pop one level from the scope chain
     */
    public void popScope()
    {
        m_Scope = m_Scope.getParentScope();
    }

    /**
     * Get the current scope
     * @return The current innermost scope
     */
    public Scriptable getScope()
    {
        return m_Scope;
    }
    
    /**
     * Declare a script-visible instance. If the bean implements Scriptable, it
     * will be set. If the bean is null the value will be set to the undefined value.
     * If the bean does not implement Scriptable, it will be wrapped with
     * Context.toObject. Use declareBean(String, Object, Class) if you would like
     * to force a different api to be exposed.
     * 
     * @param name
     *            The name the bean will have in the script context
     * @param o
     *            The bean object to declare
     */

    public void declareBean(String name, Object o)
    {
        Object value = null;

        if (o == null)
        {
            value = m_UndefinedValue;
        }
        else if (o instanceof Scriptable)
        {
            value = o;
        }
        else
        {
            value = Context.toObject(o, m_Scope);
        }
        m_Global.put(name, m_Global, value);
    }

    /**
     * This declares a bean using only the api associated with the asInterface
     * parameter, if that interface is annotated with {@link WrapWithDoPrivileged}.
     * If the bean is null or the interface is not annotated,
     * {@link #declareBean(String, Object)} is used.
     *  
     * @param name The name the bean will have in the script context
     * @param o The bean to declare
     * @param asInterface The interface to expose
     */
    public void declareBean(String name, Object o, Class<?> asInterface)
    {
        if (o != null && PrivilegedJavaProxy.shouldWrapWithDoPrivileged(asInterface))
        {
            declareBean(name, PrivilegedJavaProxy.getProxy(asInterface, o));
        }
        else
        {
            declareBean(name, o);
        }
    }
    
    /**
     * Undeclare a bean.
     * 
     * @param name
     *            The name of the bean previously declared
     */

    public void undeclareBean(String name)
    {
        m_Global.delete(name);
    }

    /**
     * Compile the given code string.
     * 
     * @param src
     *            The src string
     * @param code
     *            The code string
     * 
     * @return A CompiledScript object
     */

    public CompiledScript compile(String src, String code)
    {
        return new CompiledScript(m_Context, m_Context.compileString(code,
                src, 1, m_UserCodeSource));
    }

    /**
     * Validate the given code string by compiling it. If any errors are
     * present, Errors will be raised.
     * 
     * @param src The src string
     * @param code The code string
     * 
     * @throws EvaluatorException if the code string cannot be interpreted.
     */

    public void validate(String src, String code)
    {
        m_Context.compileString(code, src, 1, m_UserCodeSource);
    }
    
    /**
     * Invoke (by name) a function in the current scope. If thisObject is not
     * Scriptable it is converted with Context.toObject. A wrapped Java result
     * is unwrapped before it is returned.
     * 
     * @param name The name of the function to call
     * @param thisObject The object used as the calling object ('this')
     * @param params The actual parameters to the call
     * 
     * @return The object returned by the function
     * 
     * @throws ScriptException if the function cannot be found or if an error occurs executing the function
     */
    public Object call(String name, Object thisObject, Object[] params) throws ScriptException
    {
    	try
    	{
            Scriptable target = null;
            if (thisObject instanceof Scriptable)
            {
                target = ((Scriptable)thisObject);
            }
            else
            {
                target = Context.toObject(thisObject, m_Scope);
            }
    		Function fn = (Function)m_Scope.get(name, m_Scope);
    		Object ret = fn.call(m_Context, m_Scope, target, params);
    		
    		if (ret instanceof Wrapper)
    			ret = ((Wrapper)ret).unwrap();
    		
    		return ret;
    	}
    	catch (Exception ex)
    	{
    		throw new ScriptException("call error", ex);
    	}
    }

    /**
     * Execute the given code string with the given src. The result is
     * discarded.
     * 
     * @param src
     *            The src of this code string (for debugging purposes)
     * @param code
     *            The code string to execute
     * 
     * @throws ScriptException
     *             If an error occurs in the underlying execution
     */
    public void execute(String src, String code) throws ScriptException
    {
        execute(src, code, m_UserCodeSource);
    }

    /**
     * Execute the given code string with the given src. The result is
     * discarded.
     * 
     * @param src
     *            The src of this code string (for debugging purposes)
     * @param code
     *            The code string to execute
     * @param codeSource
     *            The {@link CodeSource} to associate with this script.
     * 
     * @throws ScriptException
     *             If an error occurs in the underlying execution
     */
    public void execute(String src, String code, CodeSource codeSource) throws ScriptException
    {
        try
        {
        	m_Context.evaluateString(m_Scope, code, src, 1, codeSource);
        }
        catch (WrappedException ex)
        {
        	Throwable cause = ex.getCause();
        	if (cause instanceof JavaScriptException)
        	{
                throw new ScriptException("Wrapped execute error", cause);
        	}
        	else if (cause instanceof RuntimeException)
        	{
        		throw (RuntimeException)cause;
        	}
        	else
        	{
        		throw new ScriptException("Wrapped execute error", ex);
        	}
        }
        catch (JavaScriptException ex)
        {
            throw new ScriptException("Execute error", ex);
        }
        catch (RuntimeException ex)
        {
        	throw ex;
        }
        catch (Throwable t)
        {
        	throw new ScriptException("Execute error", t);
        }
    }

    /**
     * Evaluate the given code string with the given src. The code string
     * should yield a value at it's end. The expression MUST include braces
     * if it starts with { or space, as do functions:
     * 
     * "({ a : 1, b : 3 })" or "(function(a) { return a; })" etc.
     * <br><br>
     * This code runs with the user {@link CodeSource}.
     *
     * @param src
     *            The src of this code string (for debugging purposes)
     * @param code
     *            The code string to evaluate
     * 
     * @return The result of the evaluation (possibly null or
     *         UniqueTag.NULL_VALUE)
     *
     * @throws ScriptException
     *             If an error occurs in the underlying evaluation
     * @throws TerminateException
     */

    public Object evaluate(String src, String code) throws ScriptException
    {
        return evaluate(src, code, m_UserCodeSource);
    }

    /**
     * Evaluate the given code string with the given src. The code string
     * should yield a value at it's end. The expression MUST include braces
     * if it starts with { or space, as do functions:
     * 
     * "({ a : 1, b : 3 })" or "(function(a) { return a; })" etc.
     *
     * @param src
     *            The src of this code string (for debugging purposes)
     * @param code
     *            The code string to evaluate
     * @param codeSource
     *            The {@link CodeSource} to associate with this script.
     * 
     * @return The result of the evaluation (possibly null or
     *         UniqueTag.NULL_VALUE)
     *
     * @throws ScriptException
     *             If an error occurs in the underlying evaluation
     * @throws TerminateException
     */

    public Object evaluate(String src, String code, CodeSource codeSource) throws ScriptException
    {
        Object ret;

        try
        {
        	ret = m_Context.evaluateString(m_Scope, code, src, 1, codeSource);
        	
        	if (ret instanceof Wrapper)
        		ret = ((Wrapper)ret).unwrap();
        }
        catch (JavaScriptException ex)
        {
            throw new ScriptException("Evaluate error", ex);
        }
        catch (WrappedException ex)
        {
        	Throwable cause = ex.getWrappedException();
        	if (cause instanceof InterruptedException)
        	{
        		Thread.currentThread().interrupt();
        	}
        	if (cause instanceof TerminateException)
        	{
        		throw (TerminateException)cause;
        	}
        	else
        	{
        		throw new ScriptException("Evaluate error", cause);
        	}
        }
        catch (TerminateException ex)
        {
            throw ex;
        }
        catch (Throwable t)
        {
        	throw new ScriptException("Evaluate error", t);
        }

        return ret;
    }

    /**
     * Set the {@link ClassLoader} be be associated with this execution context.
     * 
     * @param cl
     *            The desired {@link ClassLoader}
     */
    public void setApplicationClassLoader(ClassLoader cl)
    {
        m_Context.setApplicationClassLoader(cl);
    }

    /**
     * Dispose of any resources associated with this engine.
     */

    public void dispose()
    {
        m_ScriptableCache.clear();
        // Context.exit() is not called here; subclasses that need it
        // call it themselves.
    }

    /**
     * Get the log to which the engine logs.
     * 
     * @return The log
     */
    public ElxLoggerJ getLog()
    {
        return m_Log;
    }
    
    /**
     * Load and execute a JavaScript source file or URL.
     * 
     * @param cx The {@link Context} in which to perform the script file.
     * @param scope The {@link Scriptable} scope in which to perform the script file.
     * @param filename The file name or URL of the script
     * 
     */

    public static void processFile(Context cx, Scriptable scope, String filename)
    {
        // Try to evaluate as a URL first

        Reader in = null;

        String nameUsed = filename;

        if (URLUtil.isURL(nameUsed))
        {
            try
            {
                URL url = new URL(nameUsed);

                InputStream is = url.openStream();

                in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            }
            catch (IOException ex)
            {
                m_Log.error("processFile(" + nameUsed + ") exception: "
                        + ex.toString());
                return;
            }
        }

        if (in == null)
        {
            try
            {
                in = new InputStreamReader(new FileInputStream(nameUsed), "UTF-8");
                nameUsed = new File(nameUsed).getCanonicalPath();
            }
            catch (IOException ex)
            {
                m_Log.error("processFile(" + nameUsed + ") exception: "
                        + ex.toString());
                return;
            }
        }

        // Here we evalute the entire contents of the stream
        // as a script.

        evaluateReader(cx, scope, in, nameUsed, 1);
    }
    
    /*
     * Evaluate a JavaScript source reader.
     * 
     * Errors are logged to the class log rather than thrown; the reader
     * is always closed.
     *
     * param cx the current context
     * param scope the scope to evaluate the file in
     * param in the open stream of the file.
     * param sourceName the name to reference the script by.
     * param lineno the starting line number in the stream.
     *
     */

    public static Object evaluateReader(Context cx,
            Scriptable scope, Reader in, String sourceName, int lineno)
    {
        return evaluateReader(cx, scope, in, sourceName, lineno, m_UserCodeSource);
    }

    public static Object evaluateReader(Context cx,
            Scriptable scope, Reader in, String sourceName, int lineno,
            CodeSource codeSource)
        throws ThreadDeath
    {
        Object result = Context.getUndefinedValue();

        try
        {
            result = cx.evaluateReader(scope, in, sourceName,
                    lineno, codeSource);
        }
        catch (EcmaError ee)
        {
            if (ee.sourceName() != null)
                m_Log.error("Uncaught exception: " + ee.toString() + " in "
                        + ee.sourceName() + ":" + ee.lineNumber() + ":"
                        + ee.columnNumber() + " (" + ee.lineSource() + ")");
            else
                m_Log.error("Uncaught exception: " + ee.toString());
        }
        catch (Throwable ex)
        {
            if (ex instanceof ThreadDeath)
                throw (ThreadDeath) ex;
            else
                m_Log.error("Exception: " + ex.getMessage());
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException ioe)
            {
                m_Log.error(ioe.toString());
            }
        }

        return result;
    }

    public static Reader resolveScript(final String name)
    {
        Reader ret = null;

        if (m_Resolver != null)
        {
            ret = AccessController.doPrivileged(new PrivilegedAction<Reader>()
            {
                public Reader run()
                {
                    return m_Resolver.getReader(name);
                }
            });
        }

        return ret;
    }

    public static void setResolver(IScriptResolver res)
    {
        m_Resolver = res;
    }

    /**
     * The {@link CodeSource} for JavaScript code that came from the system.
     * 
     * @return The {@link CodeSource} instance
     */
    public static CodeSource getSystemCodeSource()
    {
        return m_SystemCodeSource;
    }
    
    /**
     * The {@link CodeSource} for JavaScript code that came from the
     * {@link Repository} or other user inputs.
     * 
     * @return The {@link CodeSource} instance
     */
    public static CodeSource getUserCodeSource()
    {
        return m_UserCodeSource;
    }

    /**
     * The Rhino {@link SecurityController} that is associated with the engine. 
     * @return The security controller
     */
    public static SecurityController getSecurityController()
    {
        return m_SecurityController;
    }

    //-----------------------------------------------------------
    // Implementation ...
    //-----------------------------------------------------------

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Scopes: ");
        Scriptable s = m_Scope;
        while (s != null)
        {
            sb.append(s);
            s = s.getParentScope();
        }
        return sb.toString();
    }

    /**
     * Default optimization level
     */

    private int m_OptimizationLevel = -1;

    /**
     * The {@link Context}.
     */

    private Context m_Context;

    /**
     * The (unique) undefined value.
     */
    private Object m_UndefinedValue;

    /**
     * The {@link Global} scope.
     */
    private Scriptable m_Global;

    /**
     * The current scope
     */
    private Scriptable m_Scope;

    /**
     * Cache of the Scriptables created by toScriptable, keyed by the
     * converted Java object, so that the same Java object is always
     * represented by the same Scriptable.
     */

    private Map<Object, Scriptable> m_ScriptableCache;

    /**
     * The underlying security controller for this {@link JavaScriptEngine} instance.
     */
    private static RhinoSecurityController m_SecurityController = new RhinoSecurityController();

    /**
     * The {@link CodeSource} for code from the {@link Repository}.
     */
    private static CodeSource m_UserCodeSource;

    /**
     * The {@link CodeSource} for system code (disk, etc)
     */
    private static CodeSource m_SystemCodeSource;

    /**
     * An {@link ErrorReporter} for script handling
     */
    private ErrorReporter m_ErrorReporter = new ErrorHandler();
    
    /**
     * The resolver to use for 'live scripts'.
     */
    private static IScriptResolver m_Resolver;

    /**
     * The class shutter to use for the Rhino context
     */
    private static RepertoireClassShutter m_ClassShutter;
    
    /**
     * A {@link ThreadLocal} variable that caches the JavaScriptEngine associated
     * with each thread that uses it.
     */
    private static ThreadLocal<JavaScriptEngine> m_ThreadEngine = new ThreadLocal<JavaScriptEngine>();
    
    private static IServer m_Server;

    /**
     * The log used for this class.
     */
    private static ElxLoggerJ m_Log;
    
    /**
     * The logger used for user messages. The logger is available to script
     * bound to the name 'Log' and writes to the 'JavaScript.Execution' logger.
     */
    private static ILogger m_ExecLog;
    
    /**
     * A default IScriptResolver that will find scripts in the {@link Repository}.
     */
    private static class DefaultScriptResolver implements IScriptResolver
    {
            
        /* @see com.alvator.js.IScriptResolver#getReader(java.lang.String)
         */
        
        public Reader getReader(String name)
        {
            Repository r = Elixir.get(Repository.class);
            if (r != null)
            {
                FileObject fo = r.getFileJ(name);
                if (fo != null)
                {
                    try
                    {
	                    return new InputStreamReader(fo.getInputStream(), "UTF-8");
                    }
                    catch (IOException e)
                    {
                        return null;
                    }
                }
            }
            return null;
        }

    }
    
    // -----------------------------------------------------------
    // Initialization ...
    // -----------------------------------------------------------

    static
    {
        try
        {
            m_UserCodeSource = new CodeSource(new URL(JAVASCRIPT_CODESOURCE_USER), new Certificate [0]);
            m_SystemCodeSource = new CodeSource(new URL(JAVASCRIPT_CODESOURCE_SYSTEM), new Certificate [0]);
        }
        catch (MalformedURLException mue)
        {
            // makes the compiler happy
        }

        m_ClassShutter = new RepertoireClassShutter();
        m_ClassShutter.hideClass("com.alvator.arch.license.ILicense");
        m_ClassShutter.hideClass("com.alvator.arch.license.License");
        m_ClassShutter.hideClass("com.alvator.repository.SecureRepository");
        m_Resolver = new DefaultScriptResolver();
        
        m_Server = new ServerImpl();
        
        m_Log = ElxLoggerJ.getLogger(JavaScriptEngine.class);
        
        ElxLoggerJ execLog = ElxLoggerJ.getLogger("JavaScript.Execution");
        LoggerProxy proxy = new LoggerProxy(execLog);
        m_ExecLog = PrivilegedJavaProxy.getProxy(ILogger.class, proxy);  

    }
}
