/*
 * Stand-in for Google Play services wallet (com.google.android.gms.wallet.AutoResolveHelper), which
 * is not served. There is no payment sheet: when the task completes, its outcome goes straight
 * to the activity's onActivityResult under the given request code.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static Status getStatusFromIntent(Intent data) {
        if (data == null)
            return null;
        return data.getParcelableExtra(EXTRA_STATUS);
    }

    public static <T> void resolveTask(Task<T> task, final Activity activity, final int nRequestCode) {
        task.addOnCompleteListener(activity, new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> completedTask) {
                Intent data = new Intent();
                int nResultCode;
                if (completedTask.isCanceled()) {
                    nResultCode = Activity.RESULT_CANCELED;
                } else if (completedTask.isSuccessful()) {
                    T result = completedTask.getResult();
                    if (result instanceof PaymentData)
                        data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, ((PaymentData) result).toJson());
                    nResultCode = Activity.RESULT_OK;
                } else {
                    Exception e = completedTask.getException();
                    // A resolvable ApiException only becomes RESULT_ERROR here; the library starts
                    // its resolution instead, which is what shows the payment sheet.
                    if (e instanceof ApiException)
                        data.putExtra(EXTRA_STATUS, ((ApiException) e).getStatus());
                    nResultCode = RESULT_ERROR;
                }
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, nRequestCode, nResultCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
