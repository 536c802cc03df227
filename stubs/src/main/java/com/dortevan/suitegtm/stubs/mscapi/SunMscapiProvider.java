/*
 * STAND-IN for the Windows certificate store (the SunMSCAPI provider of the JDK on Windows).
 * It offers the "Windows-MY" KeyStore under the provider name "SunMSCAPI", backed by the PKCS12
 * file certificados.p12 of this module, so that the project's own certificate code runs unchanged.
 * Registered by stubs/java.security (security.provider.13).
 */
package com.dortevan.suitegtm.stubs.mscapi;

import java.security.Provider;

public final class SunMscapiProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public SunMscapiProvider() {
        super("SunMSCAPI", 1.0, "Stand-in for the Windows certificate store (Windows-MY over a PKCS12 file)");
        put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
    }
}
