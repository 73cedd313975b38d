/*
 * Lets the user browse device folders, listing files filtered by an extensions pattern and live
 * search text, as a list or as a grid of 2 to 4 columns. Launch extras choose the starting folder
 * and set flags that limit moving up, and that folder is the first entry of a history stack. Each
 * move (up, back, new search text) updates fCurrentPath. runNewLoadFilesTask then cancels the
 * previous LoadFilesAsyncTask and starts a new one on the shared XoneFilesAdapter. Layout buttons
 * only change the span count and thumbnail size, then refresh the adapter. Exceptions in handlers
 * appear as an error dialog that offers a bug report.
 */
package com.pelvera.android.browser.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.adapters.XoneFilesAdapter;
import com.pelvera.android.browser.threads.LoadFilesAsyncTask;
import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.util.Stack;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;

@TargetApi(11)
public class XoneFileBrowser extends AppCompatActivity implements View.OnClickListener, TextWatcher {
    /**
     * Folders visited, most recent on top; the initial path is pushed first, and back navigation
     * reads it through popFromHistoryStack.
     */
    private final Stack<File> historyStack = new Stack<File>();

    private RecyclerView vFilesRecycler;
    private TextView vCurrentPathText;
    private AppCompatAutoCompleteTextView vSearchText;

    private XoneFilesAdapter filesAdapter;

    private File fInitialPath;
    private File fCurrentPath;
    private String sExtensions;
    private String sPath;

    /**
     * Bit 1 restricts the up-one-folder button; with bit 2 also set, moving up is allowed again
     * everywhere except at the initial path.
     */
    private int nFlags;
    private boolean bPictureOnly;

    /**
     * At most one load is kept; every new request cancels this one first.
     */
    private LoadFilesAsyncTask loadFilesTask;

    private boolean bIsInGridMode;
    /**
     * Pixel size derived from dp by the layout mode buttons; list mode and the four-column grid
     * both use 72dp.
     */
    private int nThumbnailSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since Android rejects window features requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_activity_layout);

        // Order matters: extras feed initPaths, initViews reads nFlags, and the first load needs
        // both the adapter and fCurrentPath.
        getParameters();

        initPaths();
        initViews();

        runNewLoadFilesTask();
    }

    @Override
    public void onBackPressed() {
        try {
            // Walks the history stack and finishes the activity once no earlier folder remains.
            doOnBack();
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending load so it does not keep running after the activity is gone.
        stopLoadFileTask();
    }

    @Override
    public void onClick(View v) {
        final int nButtonId = v.getId();
        try {
            // For example nFlags 0 always allows moving up, 1 never does, and 3 does only while
            // fCurrentPath differs from fInitialPath.
            if (nButtonId == R.id.file_browser_up_one_folder_button) {
                // Moving up is restricted by the launch flags
                if ((nFlags & 1) == 0 || ((nFlags & 2) > 0 && !fInitialPath.equals(fCurrentPath)))
                    doUpOneFolder();
                return;
            }

            if (nButtonId == R.id.file_browser_list_mode_button) {
                // Each layout mode sets span count and thumbnail size together and rebinds all
                // items so existing cells pick up the new size; list mode is one column at 72dp.
                bIsInGridMode = false;
                nThumbnailSize = getSizeInPixels(72);
                getGridLayoutManager().setSpanCount(1);
                filesAdapter.notifyDataSetChanged();
                return;
            }


            // Column count rises as the thumbnail shrinks: 2 columns at 144dp, 3 at 96dp, 4 at
            // 72dp.
            if (nButtonId == R.id.file_browser_small_grid_mode_button) {
                bIsInGridMode = true;
                nThumbnailSize = getSizeInPixels(144);
                getGridLayoutManager().setSpanCount(2);
                filesAdapter.notifyDataSetChanged();
                return;
            }

            if (nButtonId == R.id.file_browser_medium_grid_mode_button) {
                bIsInGridMode = true;
                nThumbnailSize = getSizeInPixels(96);
                getGridLayoutManager().setSpanCount(3);
                filesAdapter.notifyDataSetChanged();
                return;
            }

            if (nButtonId == R.id.file_browser_big_grid_mode_button) {
                bIsInGridMode = true;
                nThumbnailSize = getSizeInPixels(72);
                getGridLayoutManager().setSpanCount(4);
                filesAdapter.notifyDataSetChanged();
                return;
            }

            // The on-screen back button shares the history walk used by the system back key;
            // unknown ids fall through with no effect.
            if (nButtonId == R.id.file_browser_back_button) {
                doOnBack();
            } else if (nButtonId == R.id.file_browser_exit_button) {
                finish();
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    private GridLayoutManager getGridLayoutManager() {
        return (GridLayoutManager) vFilesRecycler.getLayoutManager();
    }

    private int getSizeInPixels(final int size) {
        // Converts dp to pixels for this display, e.g. 72dp at density 2.0 gives 144 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // Every keystroke restarts the load with the new filter text; a null sequence counts as no
        // filter.
        runNewLoadFilesTask((s == null) ? "" : s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void getParameters() {
        final Bundle oExtras = IntentUtils.SafeGetExtras(getIntent());
        // Missing extras fall back to defaults: all extensions, no picture-only mode, no explicit
        // path and flags 0.
        sExtensions = BundleUtils.SafeGetString(oExtras, "extensions", "*.*");
        bPictureOnly = BundleUtils.SafeGetBoolean(oExtras, "pictureonly", false);
        sPath = BundleUtils.SafeGetString(oExtras, "path", null);
        nFlags = BundleUtils.SafeGetInteger(oExtras, "flags", 0);
    }

    private void initViews() {
        vFilesRecycler = findViewById(R.id.file_browser_files_grid_view);
        filesAdapter = new XoneFilesAdapter(getContext());

        bIsInGridMode = true;
        nThumbnailSize = getSizeInPixels(144);
        vFilesRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
        vFilesRecycler.setAdapter(filesAdapter);

        // When bit 1 is set without bit 2 the up button gets no listener, so taps on it do
        // nothing.
        if ((nFlags & 1) == 0 || ((nFlags & 2) > 0))
            ((ImageButton) findViewById(R.id.file_browser_up_one_folder_button)).setOnClickListener(this);

        ((ImageButton) findViewById(R.id.file_browser_list_mode_button)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.file_browser_small_grid_mode_button)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.file_browser_medium_grid_mode_button)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.file_browser_big_grid_mode_button)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.file_browser_back_button)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.file_browser_exit_button)).setOnClickListener(this);

        vCurrentPathText = findViewById(R.id.file_browser_current_path_text);
        vSearchText = findViewById(R.id.file_browser_search_text);
        vSearchText.addTextChangedListener(this);
    }

    private void initPaths() {
        if (bPictureOnly) {
            // The camera folder only needs to exist here, unlike the explicit path below, which
            // must also be a directory.
            final File f = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
            if (f.exists())
                fCurrentPath = f;
        }

        // Checked after the camera folder, so a valid path extra overrides picture-only mode.
        if (!TextUtils.isEmpty(sPath)) {
            final File f = new File(sPath);
            if (f.exists() && f.isDirectory())
                fCurrentPath = f;
        }

        // The external storage root is used when neither candidate qualified.
        if (fCurrentPath == null)
            fCurrentPath = Environment.getExternalStorageDirectory();

        // The starting folder is remembered for the bit-2 rule and becomes the bottom of the
        // history stack.
        fInitialPath = fCurrentPath;

        addToHistoryStack(fInitialPath);
    }

    private void updateCurrentPathText() {
        if (vCurrentPathText == null)
            return;

        File f = fCurrentPath;
        if (f == null)
            return;

        final String s = f.getAbsolutePath();
        if (TextUtils.isEmpty(s))
            return;

        String sPath = s;
        // An unreadable folder is still shown, with a note appended to its path.
        if (!fCurrentPath.canRead())
            sPath += " " + getString(R.string.file_browser_no_read_permissions);

        setTextSafely(vCurrentPathText, sPath);
    }

    // region + Set Text Safely
    private static void setTextSafely(@NonNull final TextView vTextView, @NonNull final String sText) {
        // Off the UI thread the update is posted to the view's queue instead of touching it
        // directly.
        if (Utils.isUiThread()) {
            vTextView.setText(sText);
        } else {
            vTextView.post(new Runnable() {
                public void run() {
                    vTextView.setText(sText);
                }
            });
        }
    }
    // endregion

    private void stopLoadFileTask() {
        if (loadFilesTask != null)
            loadFilesTask.cancel(true);
    }

    public void runNewLoadFilesTask() {
        // Reuses the current search text as the filter, or none if the search view is not yet set.
        final CharSequence sFileName = ((vSearchText != null) ? vSearchText.getText() : "");
        runNewLoadFilesTask((TextUtils.isEmpty(sFileName)) ? "" : sFileName);
    }

    public void runNewLoadFilesTask(@NonNull final CharSequence sFileName) {
        // Cancels the previous load before replacing it, so only the latest request keeps running.
        stopLoadFileTask();

        // The task always gets a fixed 72dp size, regardless of nThumbnailSize, and runs on the
        // serial executor, so loads queue instead of running in parallel.
        loadFilesTask = new LoadFilesAsyncTask(filesAdapter, fCurrentPath, sExtensions, sFileName, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics()));
        loadFilesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        updateCurrentPathText();
    }

    private void doUpOneFolder() {
        // Without a current path the browser jumps to the filesystem root.
        if (fCurrentPath == null)
            fCurrentPath = new File("/");
        else {
            File f = fCurrentPath.getParentFile();
            // A path with no parent falls back to the root; if it is already the root, nothing
            // changes and no history entry is added.
            if (f == null) {
                f = new File("/");
                if (isSamePath(f, fCurrentPath))
                    return;
            }

            fCurrentPath = f;
        }

        // Each successful move is pushed so back can return to the previous folder.
        addToHistoryStack(fCurrentPath);
        runNewLoadFilesTask();
    }

    private void doOnBack() {
        // Example: stack [A, B] with current B pops B and returns A; a second back finds A equal
        // to current, pops it, sees the stack empty and finishes.
        final File f = popFromHistoryStack();
        if (f == null)
            finish();
        else {
            fCurrentPath = f;
            runNewLoadFilesTask();
        }
    }

    /**
     * Two nulls or two empty absolute paths count as equal; otherwise the absolute path strings
     * must match exactly.
     */
    private boolean isSamePath(@Nullable final File f1, @Nullable final File f2) {
        if (f1 == null && f2 == null)
            return true;

        if (f1 == null)
            return false;

        if (f2 == null)
            return false;

        final String s1 = f1.getAbsolutePath();
        final String s2 = f2.getAbsolutePath();

        if (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2))
            return true;

        if (TextUtils.isEmpty(s1))
            return false;

        if (TextUtils.isEmpty(s2))
            return false;

        return s1.equals(s2);
    }

    public int getFlags() {
        return nFlags;
    }

    public void setCurrentPath(final File fNewFilePath) {
        fCurrentPath = fNewFilePath;
    }

    @Nullable
    private File popFromHistoryStack() {
        if (historyStack.empty())
            return null;

        // Peeks rather than pops: the returned folder stays on top and is removed only on a later
        // back, when it matches the current path.
        File f = historyStack.peek();
        if (fCurrentPath.equals(f)) {
            historyStack.pop();
            if (historyStack.empty())
                return null;

            f = historyStack.peek();
        }

        return f;
    }

    public void addToHistoryStack(@NonNull File f) {
        historyStack.push(f);
    }

    public boolean isStackEmpty() {
        return historyStack.empty();
    }

    public File getCurrentPath() {
        return fCurrentPath;
    }

    public int getThumbnailSize() {
        return nThumbnailSize;
    }

    public boolean isInGridMode() {
        return bIsInGridMode;
    }

    public boolean isDestroyedCompat() {
        // isDestroyed exists only from API 17, so older devices always report false here.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
    }

    // region + Error Handling
    @NonNull
    private Context getContext() {
        return this;
    }

    private AlertDialog getErrorDialog(Throwable ex) {
        // Both the message and the full stack trace are kept so the bug report button can send
        // them.
        final String sMessage = Utils.getThrowableMessage(ex);
        final String sStackTrace = Utils.getThrowableFullStackTrace(ex);

        AlertDialog.Builder oBuilder = UiUtils.getNewThemedAlertDialogBuilder(getContext());
        oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        oBuilder.setTitle(R.string.error);
        oBuilder.setMessage(sMessage);

        // OK
        oBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Bug Report
        oBuilder.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(this, sMessage, sStackTrace));

        return oBuilder.create();
    }

    public void handleError(@NonNull final Throwable ex) {
        if (ex == null)
            return;

        ex.printStackTrace();

        // On the UI thread the dialog shows at once; otherwise it is posted there, and if the
        // activity is already destroyed the error is only logged.
        if (Utils.isUiThread())
            getErrorDialog(ex).show();
        else runOnUiThread(new Runnable() {
            public void run() {
                if (isDestroyedCompat())
                    Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
                else getErrorDialog(ex).show();
            }
        });
    }
    // endregion
}
