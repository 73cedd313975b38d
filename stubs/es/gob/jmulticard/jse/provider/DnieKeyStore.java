/*
 * Stand-in for jmulticard's Android variant (es.gob.jmulticard.jse.provider.DnieKeyStore), a DNIe
 * card reader that is not served. Reading the card needs a PACE session with it over NFC, which the
 * stand-in does not do: load() reports that no card could be read, and nothing is ever loaded.
 */
package es.gob.jmulticard.jse.provider;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;
import de.tsenger.androsmex.mrtd.EF_COM;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.cert.Certificate;

public final class DnieKeyStore {
    public DnieKeyStore(MrtdKeyStoreImpl keyStoreImpl, DnieProvider provider, String sType) {
    }

    public void load(InputStream is, char[] password) throws IOException {
        throw new IOException("No DNIe card could be read");
    }

    public EF_COM getEFCOM() {
        return null;
    }

    public DG1_Dnie getDatagroup1() {
        return null;
    }

    public DG2 getDatagroup2() {
        return null;
    }

    public DG7 getDatagroup7() {
        return null;
    }

    public DG11 getDatagroup11() {
        return null;
    }

    public Key getKey(String sAlias, char[] password) {
        return null;
    }

    public Certificate[] getCertificateChain(String sAlias) {
        return null;
    }
}
