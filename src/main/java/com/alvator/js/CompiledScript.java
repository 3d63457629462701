package com.alvator.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

/**
 * Pairs a compiled script with the Context it runs in; the Context is fixed at construction.
 */
public class CompiledScript {
  public CompiledScript(Context cxt, Script s) {
    m_Context = cxt;
    m_Script = s;
  }

  /**
   * Evaluate the script in the given scope, unwrapping a wrapped Java result.
   * 
   * @param scope Var bindings
   * @return Value of expression after evaluation
   * @throws ScriptException Error while evaluating script
   */
  public Object eval(Scriptable scope) throws ScriptException {
    try {
      Object ret = m_Script.exec(m_Context, scope);
      // Java objects that come back wrapped are unwrapped so callers receive the plain Java value.
      if (ret instanceof Wrapper) {
        ret = ((Wrapper) ret).unwrap();
      }
      return ret;
    } catch (WrappedException ex) {
      Throwable t = ex.getWrappedException();
      // Restores the thread's interrupt flag, which catching the wrapped InterruptedException
      // would otherwise lose.
      if (t instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new ScriptException("Error evaluating script: " + t, t);
    } catch (Throwable ex) {
      throw new ScriptException("Error evaluating script: " + ex, ex);
    }
  }

  // private
  private Context m_Context;
  private Script m_Script;
}
