package com.alvator.js;

import org.mozilla.javascript.EcmaError;

/**
 * A special exception class for underlying script errors.
 *
 */

public class ScriptException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param   msg   A diagnostic message.
	 */

	public ScriptException( String msg )
	{
		this( msg, null );
	}

	/**
	 * Constructor with a subsumed exception.
	 * @param   msg   A diagnostic message
	 * @param   ex	  The subsumed exception.
	 */

	public ScriptException (String msg, Throwable ex)
	{
		super( msg );
		m_Throwable = ex;
	}

	/**
	 * Return a string describing the exception.
	 *
	 * @return   A String representation of this exception.
	 *
	 * @see   Object
	 */

	public String toString()
	{
		StringBuffer msg = new StringBuffer();
		msg.append( getMessage() );
		msg.append( '\n' );

		if ( m_Throwable instanceof EcmaError )
		{
			EcmaError err = ( EcmaError ) m_Throwable;
			msg.append( err.getName() + " : " + err.getMessage());
			msg.append( "\n" );
			msg.append( "line: "+err.lineNumber()+ " col: "+err.columnNumber());
			msg.append( " text: "+err.lineSource() );
	    }
		else
			if ( m_Throwable != null )
		    msg.append( m_Throwable );

		return msg.toString();
	}

  /**
   * Return the subsumed exception (that which was cause of this one).
   *
   * @return The causing Throwable instance
   */

  public Throwable getCause()
  {
  	return m_Throwable;
  }

	/**
	 * The subsumed {@link Throwable}
	 */

	private Throwable m_Throwable;
}
