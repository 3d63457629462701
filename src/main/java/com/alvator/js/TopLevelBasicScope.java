package com.alvator.js;

import org.mozilla.javascript.ClassCache;

public class TopLevelBasicScope extends BasicScope
{
    public TopLevelBasicScope()
    {
        super();
        // associate a new class cache with this top-level scope
        ClassCache ccache = new ClassCache();
        ccache.associate(this);
    }
}
