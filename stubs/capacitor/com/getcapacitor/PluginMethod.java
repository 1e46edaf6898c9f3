// Stand-in for the Capacitor runtime (the host that loads this plug-in); not the real library.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Has no returnType element, unlike Capacitor's PluginMethod.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
