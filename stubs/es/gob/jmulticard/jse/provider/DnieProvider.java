/*
 * Stand-in for jmulticard's Android variant (es.gob.jmulticard.jse.provider.DnieProvider), which is
 * not served. A security provider with no services; as the stand-in reads no card (see
 * DnieKeyStore), the NFC tag and CAN it is given are not kept.
 */
package es.gob.jmulticard.jse.provider;

import android.nfc.Tag;

import java.security.Provider;

public final class DnieProvider extends Provider {
    @SuppressWarnings("deprecation")
    public DnieProvider() {
        super("DNI", 1.0, "DNIe card reader (stand-in)");
    }

    public void setProviderTag(Tag tag) {
    }

    public void setProviderCan(String sCan) {
    }
}
