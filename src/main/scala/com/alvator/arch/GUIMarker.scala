package com.alvator.arch

/**
 * Registered in Elixir by desktop programs, so that scripts run on the calling thread.
 */
class GUIMarker
