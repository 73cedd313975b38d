/*
 * Stand-in for jmulticard's Android variant (es.gob.jmulticard.jse.provider.MrtdKeyStoreImpl), which
 * is not served. Only used as the DnieKeyStore's implementation argument.
 */
package es.gob.jmulticard.jse.provider;

public final class MrtdKeyStoreImpl {
}
