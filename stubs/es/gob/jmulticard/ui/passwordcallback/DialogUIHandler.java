/*
 * Stand-in for jmulticard's Android variant (es.gob.jmulticard.ui.passwordcallback.DialogUIHandler),
 * which is not served: the callbacks a card reader uses to ask for the PIN or a confirmation.
 */
package es.gob.jmulticard.ui.passwordcallback;

import android.content.Context;

public interface DialogUIHandler {
    Context getAndroidContext();

    char[] showPasswordDialog(int passwordCallbackType);

    int showConfirmDialog(String message);
}
