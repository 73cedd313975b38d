/*
 * Unchecked exception holding only a detail message, with a fixed serialVersionUID for Java
 * serialization.
 */
package com.pelvera.exceptions;

public class PluginNotInstalledException extends RuntimeException {
    private static final long serialVersionUID = 3491537882583246624L;

    public PluginNotInstalledException(String details) {
        super(details);
    }
}
