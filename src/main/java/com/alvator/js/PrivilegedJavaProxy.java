package com.alvator.js;

import com.alvator.arch.ElxLoggerJ;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A proxy object that wraps calls for methods on a specific
 * object in an underlying {@link AccessController} doPrivileged call,
 * allowing the underlying object to make calls that might be prohibited
 * due to a {@link JavaScriptEngine}'s permission sandbox and other 
 * security checks.<br>
 * <br>
 * All methods of the proxied interface are wrapped except those annotated
 * with {@link DontWrapWithDoPrivileged}. Interface values returned by a
 * method are themselves proxied if their interface is annotated with
 * {@link WrapWithDoPrivileged}.<br><br>
 * Only methods declared on the exposed interface are routed through this
 * handler.
 */
public final class PrivilegedJavaProxy implements InvocationHandler
{
    /**
     * Return an interface to a possible exposed JavaScript object that will 
     * proxy passed in object instances.
     *  
     * @param <T> The interface being proxied and exposed to JavaScript
     * @param proxyInterface The interface class
     * @param object The Object being exposed
     * 
     * @return The proxy object after casting.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProxy(Class<? extends T> proxyInterface, T object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException("The object parameter cannot be null.");
        }
        return proxyInterface.cast(Proxy.newProxyInstance(object.getClass().getClassLoader(), 
                new Class[] {proxyInterface}, new PrivilegedJavaProxy(object)));
    }
    
    /**
     * The private constructor that is only called from {@code getProxy}
     * 
     * @param proxyee The wrapped object to proceed calls
     * 
     */
    private PrivilegedJavaProxy(Object proxyee)
    {
        if (proxyee == null)
        {
            throw new IllegalArgumentException("Proxyee cannot be null.");
        }
        
        m_Proxyee = proxyee;
    }

    /**
     * Invoke the method
     * 
     * @param proxy The proxy instance the method was invoked on
     * @param method The method to be called on the proxied object
     * @param args THe arguments to the method call
     * 
     * @throw Throwable If the method throws an exception
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        
        m_Log.debug("Calling method " + getMethodSignature(method));
        
        Object ret = null;
        
        if (shouldWrapWithDoPrivileged(method))
        {
            ret = invokeWithDoPrivileged(method, args);
        }
        else
        {
            ret = invoke(method, args);
        }
        
        if (ret != null)
        {
            Class<?> interfaceType = getReturnedInterface(method);
            if (interfaceType != null)
            {
                if (shouldWrapWithDoPrivileged(interfaceType))
                {
                    return getProxy(interfaceType, ret);
                }
            }
        }
        
        return ret;
    }

    /**
     * Invoke a method using doPrivileged.
     */
    private Object invokeWithDoPrivileged(final Method method, final Object[] args) throws IllegalAccessException, Throwable
    {
        Object ret = AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    return method.invoke(m_Proxyee, args);
                }
                catch (IllegalAccessException iae)
                {
                    return iae;
                }
                catch (InvocationTargetException ite)
                {
                    return ite;
                }
            }
        });
        
        if (ret instanceof IllegalAccessException)
        {
            throw (IllegalAccessException)ret;
        }
        else if (ret instanceof InvocationTargetException)
        {
            throw getTargetException(method, (InvocationTargetException) ret);
        }
        else
        {
            return ret;
        }
    }
    
    /**
     * Use reflection to invoke the method wihtout special doPrivileged Processing
     * 
     * @param method The method to call
     * @param args The arguments for the call
     * 
     * @return The return value
     * 
     * @throws Throwable
     */
    private Object invoke(Method method, Object[] args) throws Throwable
    {
        try
        {
            return method.invoke(m_Proxyee, args);
        }
        catch (InvocationTargetException ite)
        {
            throw getTargetException(method, ite);
        }
    }

    /**
     * Use this method to see if an interface type should be wrapped with
     * doPrivileged processing.
     * 
     * @param interfaceType The interface type.
     * @return true if the interface explicitly requests method wrapping.
     */
    public static boolean shouldWrapWithDoPrivileged(Class<?> interfaceType)
    {
        return interfaceType.getAnnotation(WrapWithDoPrivileged.class) != null;
    }
    
    /**
     * Use this method to see if a method should be wrapped with
     * doPrivileged processing.
     * 
     * @param method The method to query the annotations of.
     * @return true unless the method is annotated with {@link DontWrapWithDoPrivileged}.
     */
    public static boolean shouldWrapWithDoPrivileged(Method method)
    {
        return method.getAnnotation(DontWrapWithDoPrivileged.class) == null;
    }

    /**
     * If returnType is an interface object, return that interface object,
     * else return null.
     */
    private Class<?> getReturnedInterface(Method method)
    {
        Class<?> returnType = method.getReturnType();
        if (returnType.isInterface())
        {
            return returnType;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Returns the "true" cause of an {@link InvocationTargetException}. 
     *
     * @param m The method that was called via reflection which threw the exception.
     * Used to generate an adequate error message.
     * @param e The InvocationTargetException that was thrown.
     * @return The "true" cause of an {@link InvocationTargetException}.
     */
    private Throwable getTargetException(Method m, InvocationTargetException e)
    {
        Throwable cause = e.getCause();

        if (cause != null)
            return cause;
        else
            return new RuntimeException("Failed to call method '" + getMethodSignature(m) + ". Cause unknown.");
    }
    
    /**
     * Get the method signature as declaring class name and method name.
     * 
     * @param method The method
     * 
     * @return The signature
     */
    private static String getMethodSignature(Method method)
    {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }
    
    /**
     * The object being proxied.
     */
    private final Object m_Proxyee;

    /**
     * A log for usage within the class.
     */
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PrivilegedJavaProxy.class);
}
