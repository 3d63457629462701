package com.alvator.js;

import java.io.Reader;

/**
 * Looks up script source by name.
 */
public interface IScriptResolver {
  /**
   * Obtain a Reader for the script with the provided name.
   * 
   * @param scriptName Name of the script
   * @return Reader from which the script can be read.
   */
  Reader getReader(String scriptName);
}
