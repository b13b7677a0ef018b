/*
 * Groups fixed integer identifiers as static constants, never instantiated.
 */
package com.fw.devicesettings;

public final class R$xml {
    public static final int file_paths = 2131558400;
    public static final int network_security_config = 2131558401;

    /**
     * Private, so no instance can be made outside this class.
     */
    private R$xml() {
    }
}
