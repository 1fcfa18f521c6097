package com.zaldarel.app

/**
 * The backend's base URL: the `zaldarel.apiBase` setting (a system property) when set, else the
 * caller's built-in default.
 */
fun backendBase(default: String): String = System.getProperty("zaldarel.apiBase") ?: default
