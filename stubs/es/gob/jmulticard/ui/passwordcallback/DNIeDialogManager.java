/*
 * Stand-in for jmulticard's Android variant (es.gob.jmulticard.ui.passwordcallback.DNIeDialogManager),
 * which is not served: takes the handler the card reader would ask for the PIN. The stand-in reads
 * no card (see DnieKeyStore), so the handler is never asked and not kept.
 */
package es.gob.jmulticard.ui.passwordcallback;

public final class DNIeDialogManager {
    private DNIeDialogManager() {
    }

    public static void setDialogUIHandler(DialogUIHandler handler) {
    }
}
