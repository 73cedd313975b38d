/*
 * Activity that scans the app's data directory for app folders and turns each into an
 * IconCreationTask pairing a name with its icon.png. With more than one task on Android 8.0 or
 * later, it shows the tasks in a grid for the user to pick from. Otherwise it creates every
 * shortcut at once, toasts each outcome and finishes. With no folders found, it shows a
 * non-cancelable dialog whose button finishes the activity, and onDestroy dismisses that dialog if
 * it is still showing. Any exception during setup is printed and the activity finishes.
 */
package com.pelvera.android.framework;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.adapters.ShortcutsAppListAdapter;
import com.pelvera.android.utils.IconCreationResult;
import com.pelvera.android.utils.IconCreationTask;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity used in order to create the home screen shortcuts
 * of the installed apps, or to let the user pick them from a list.
 */
public class AppLauncherAndShortcuts extends FragmentActivity {
    /**
     * The current "no app" dialog, kept so that a repeated showNoAppInstalled call and onDestroy
     * can dismiss it before its window outlives the activity.
     */
    private AlertDialog vNoAppInstalledDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature only takes effect before content is set, so it runs ahead of
        // super.onCreate and any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        final ArrayList<IconCreationTask> tasks = findAllShortcuts();

        // An empty list is the only case caught here, and the activity then stays open showing the
        // dialog until the user presses its button.
        if (tasks.size() <= 0) {
            showNoAppInstalled();
            return;
        }

        try {

            // The picker grid is used only on Oreo or later and only with at least two tasks. For
            // example, two tasks on API 29 show the grid, while one task on any API creates its
            // shortcut directly.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
                (tasks.size()  > 1)) {
                setContentView(R.layout.shortcuts_activity_layout);

                final RecyclerView shortcutsListView = (RecyclerView)findViewById(R.id.shortcuts_activity_app_list);

                // With horizontal orientation, a span count of 3 gives three rows that scroll
                // sideways.
                shortcutsListView.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.HORIZONTAL, false));

                final ShortcutsAppListAdapter adapter = new ShortcutsAppListAdapter(this);

                adapter.setData(tasks);
                shortcutsListView.setAdapter(adapter);

            } else {

                // A NameNotFoundException or IOException from any task aborts the loop and reaches
                // the catch below, so no toasts are shown for that run.
                final ArrayList<IconCreationResult> results = createAllAppsShortcut(tasks);

                for (final IconCreationResult result : results) {
                    if (result.getResult()) {
                        Toast.makeText(this,
                                getString(R.string.creatingshortcutforapplication, result.getAppName()),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this,
                                getString(R.string.errorcreatingshortcutforapplication, result.getAppName()),
                                Toast.LENGTH_LONG).show();
                    }
                }

                // This path has no layout, so the activity closes once every result has been
                // toasted.
                finish();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so that a showing dialog is not left
        // attached to a destroyed window.
        SafeDismissDialog(vNoAppInstalledDialog);
        super.onDestroy();
    }

    @NonNull
    private ArrayList<IconCreationTask> findAllShortcuts() {
        final ArrayList<IconCreationTask> result = new ArrayList<>();
        // The parent of the files directory is searched for app folders. A null parent or an
        // unlistable directory returns an empty list, which leads to the "no app" dialog.
        final File filesDir = getApplicationContext().getFilesDir().getParentFile();

        if (filesDir == null) {
            return result;
        }

        final File[] folders = filesDir.listFiles();

        if (folders == null) {
            return result;
        }

        for(final File folder : folders) {
            if (Utils.isXoneAppFolder(folder)) {
                // Drops the first four characters, matching the "app_" prefix that getAppIcon adds
                // back. For example, folder "app_demo" gives "demo", whose icon path becomes
                // dataDir/app_demo/icon.png.
                final String appName = folder.getName().substring(4);
                final File file = getAppIcon(getApplicationContext(), appName);

                // The icon is not checked for existence here; createAllAppsShortcut checks it
                // before creating a shortcut.
                result.add(new IconCreationTask(appName, file));
            }
        }

        return result;
    }

    @NonNull
    private File getAppIcon(@NonNull final Context context, @NonNull final String appName) {
        final File folder = new File(context.getApplicationInfo().dataDir, "app_" + appName);
        return new File(folder, "icon.png");
    }

    private ArrayList<IconCreationResult> createAllAppsShortcut(@NonNull final ArrayList<IconCreationTask> tasks)
    throws PackageManager.NameNotFoundException, IOException {
        final ArrayList<IconCreationResult> results = new ArrayList<>();

        for(final IconCreationTask task : tasks) {
            final String appName = task.getAppName();
            final File icon = task.getIcon();

            // A missing icon, or a path that is a directory, counts as a failure without calling
            // Utils.
            if (icon.exists() && icon.isFile()) {
                final boolean result = createAppShortcut(task);
                if(result) {
                    results.add(new IconCreationResult(appName, true));
                } else {
                    results.add(new IconCreationResult(appName, false));
                }
            } else {
                results.add(new IconCreationResult(appName, false));
            }
        }

        return results;
    }

    private boolean createAppShortcut(@NonNull final IconCreationTask task)
    throws PackageManager.NameNotFoundException, IOException {
        // Passes this activity's package name together with the task's icon file and app name.
        return Utils.createAppShortcut(
                getApplicationContext(),
                task.getIcon(),
                getPackageName(),
                task.getAppName());
    }

    public void showNoAppInstalled() {
        final StringBuilder buffer = new StringBuilder();

        buffer.append(getString(R.string.noappinstalled));

        final Context context = getApplicationContext();

        // The device id is shown only when no runtime check is needed or READ_PHONE_STATE is
        // already granted; the permission is never requested here.
        if (PermissionManager.isRuntimePermissionCheckNeeded(context)) {
            final boolean vReadPhoneStatePermissionGranted = PermissionManager.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE);
            if(vReadPhoneStatePermissionGranted) {
                appendDeviceId(buffer);
            }
        } else {
            appendDeviceId(buffer);
        }

        final AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(this,
                xoneApp.get().getAppTheme());
        builder.setMessage(buffer);
        // Because the dialog is non-cancelable, the positive button, which finishes the activity,
        // is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.aceptar,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
        // Any earlier dialog is dismissed before the field is overwritten, so it cannot remain on
        // screen unreferenced.
        SafeDismissDialog(vNoAppInstalledDialog);
        vNoAppInstalledDialog = builder.create();
        vNoAppInstalledDialog.show();

        // The message view is looked up after show(), and the null check covers themes that lack
        // android.R.id.message.
        final TextView textView = vNoAppInstalledDialog.findViewById(android.R.id.message);
        if(textView != null) {
            textView.setTypeface(getDefaultTypeface());
        }
    }

    public Typeface getDefaultTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
    }

    private void appendDeviceId(@NonNull final StringBuilder stringBuilder) {
        final Context context = getApplicationContext();
        // Two line separators leave a blank line between the message and the device-pin line.
        final String newLine = System.getProperty("line.separator");
        stringBuilder.append(newLine);
        stringBuilder.append(newLine);
        stringBuilder.append(getString(R.string.device_pin));
        stringBuilder.append(" ");
        stringBuilder.append(Utils.getDeviceId(context));
    }

    /**
     * Ignores null, dismisses only a dialog that is showing, and prints rather than rethrows any
     * exception from dismiss.
     */
    private static void SafeDismissDialog(Dialog vDialog) {
        if (vDialog == null)
            return;

        try {
            if (vDialog.isShowing())
                vDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
