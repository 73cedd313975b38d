/*
 * Runs a Google sign-in synchronously. getResult signs out any cached account, then launches the
 * sign-in intent through the host activity with request code 5001. It polls every 200 ms until
 * onActivityResult stores the returned task. The object is registered as the activity's result
 * callback only while one call runs, and it drops its activity reference afterwards.
 */
package xone.runtime.callbacks;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;

public class XOneGoogleSignInCallback implements IStartActivityForResultCallback {
    private static final int GOOGLE_SIGN_IN_RESULT_CODE = 5001;

    private IStartActivityForResult activity;
    private Task<GoogleSignInAccount> task;
    /**
     * Volatile so that the polling thread sees the flag set by the thread that delivers the
     * result.
     */
    private volatile boolean bFinished;

    public XOneGoogleSignInCallback(@NonNull IStartActivityForResult activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        // The result code is ignored; success or failure is read from the task.
        task = GoogleSignIn.getSignedInAccountFromIntent(data);
        bFinished = true;
    }

    /**
     * Blocks the caller until onActivityResult runs. It must not be called on the thread that
     * delivers that callback, or the loop never ends.
     */
    public GoogleSignInAccount getResult() throws InterruptedException {
        bFinished = false;

        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gsoBuilder.requestEmail();
        GoogleSignInOptions gso = gsoBuilder.build();

        // The activity must also be an Android Context, or this cast throws ClassCastException.
        Context context = ((Context)activity).getApplicationContext();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
        // Clears the cached account so that the user picks an account again rather than the last
        // one being reused.
        googleSignInClient.signOut();

        Intent signInIntent = googleSignInClient.getSignInIntent();

        activity.addStartActivityForResultCallback(this);
        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN_RESULT_CODE);

        while (!bFinished) {
            Thread.sleep(200);
        }

        activity.removeStartActivityForResultCallback(this);
        activity = null;

        // Task.getResult throws if the sign-in task failed.
        return task.getResult();
    }

    @Override
    public int getRequestCode() {
        return GOOGLE_SIGN_IN_RESULT_CODE;
    }
}
