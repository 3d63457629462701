package com.alvator.js;

import org.mozilla.javascript.PolicySecurityController;

/**
 * Runs and compiles each script in the security domain of the CodeSource it was given.
 */
public class RhinoSecurityController extends PolicySecurityController
{
}
