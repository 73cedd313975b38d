/*
 * Runs the commands posted to the mainEntry start screen on the handler's thread, receiving the
 * live activity from WeakReferenceHandler. Messages with what 0 are dropped. A chain of if-checks,
 * each returning at once, handles entry-point start, errors, wizard selection, live-server checks,
 * info and login dialogs, asset progress and the delayed onCreate step. A final switch builds
 * message boxes, quits the app or opens a collection screen. Message box buttons report their
 * result through the app's global user interface, looked up again at click time, and exceptions
 * are passed to mainEntry.handleError.
 */
package com.pelvera.android.framework.handlers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.MainCalendarViewActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.menus.VerticalWizardView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;

import xone.utils.StringUtils;

public class MainEntryHandler extends WeakReferenceHandler<mainEntry> {

    public MainEntryHandler(mainEntry MainEntryInstance) {
        super(MainEntryInstance);
    }

    @Override
    protected void handleMessage(@NonNull mainEntry mainEntry, Message msg) {

        // what 0 carries no command for this screen, so it is ignored before the app objects are
        // fetched.
        if (msg.what == 0)
            return;

        xoneApp app = xoneApp.get();
        final IXoneApp appData = xoneApp.getAppData();

        try {

            if (msg.what == 4) {
                mainEntry.initEntryPoint();
                return;
            }

            if (msg.what == Utils.HANDLE_ERRORS) {
                int code = msg.getData().getInt("code");
                String title = msg.getData().getString("title");
                String message = msg.getData().getString("message");
                mainEntry.HandleErrors(code, title, message);
                return;
            }

            // Moves the wizard's selection to the position in arg2, using the layout's measured
            // width. It acts only when the first child of the main layout is a VerticalWizardView.
            if (msg.what == 5) {
                int pos = msg.arg2;
                RelativeLayout layout = (RelativeLayout) mainEntry.findViewById(R.id.mainview);
                int count = layout.getChildCount();
                if (count > 0 && layout.getChildAt(0) instanceof VerticalWizardView) {
                    VerticalWizardView wizard = ((VerticalWizardView) layout.getChildAt(0));
                    int width = layout.getMeasuredWidth();
                    wizard.setCurrentSelect(pos, width);
                }
                return;
            }

            if (msg.what == 6) {
                mainEntry.showCheckingLiveServer();
                return;
            }

            // Accepted with no effect.
            if (msg.what == Utils.REFRESH_PANEL)
                return;

            // The title is always "Error". The icon is the info icon for code 0 and the alert icon
            // for any other code. The OK button either finishes the screen or restarts the login;
            // see ShowInfoMessageOnClick.
            if (msg.what == Utils.SHOW_INFO_MESSAGE) {
                int code = msg.getData().getInt("code");
                String message = msg.getData().getString("message");
                AlertDialog.Builder build = UiUtils.getNewThemedAlertDialogBuilder(mainEntry, app.getAppTheme());
                if (code == 0)
                    build.setIcon(android.R.drawable.ic_dialog_info);
                else
                    build.setIcon(android.R.drawable.ic_dialog_alert);

                build.setTitle("Error");
                build.setMessage(message);
                build.setPositiveButton(R.string.aceptar, new ShowInfoMessageOnClick(mainEntry));
                final AlertDialog alert = build.create();
                alert.setOwnerActivity(mainEntry);

                alert.show();
                return;
            }

            if (msg.what == Utils.SHOW_LOGIN_DIALOG) {
                mainEntry.showDialog(2);
                return;
            }

            // Each message sets the maximum from "assetmax" and advances the bar by one, so with
            // assetmax 20, twenty messages fill it. Nothing happens while the asset dialog is
            // null, and failures are reported here before returning.
            if (msg.what == Utils.UPDATE_ASSET_DIALOG) {
                try {
                    int assetMax = msg.getData().getInt("assetmax");
                    ProgressDialog assetDialog = mainEntry.getAssetDialog();
                    if (assetDialog != null) {
                        assetDialog.setMax(assetMax);
                        assetDialog.incrementProgressBy(1);
                    }
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                return;
            }

            // Missing boolean keys read as false; missing string or bundle keys read as null.
            if (msg.what == Utils.CONTINUE_ON_CREATE) {
                try {
                    Bundle bundle = msg.getData();
                    mainEntry.continueOnCreate(
                            bundle.getString("appname"),
                            bundle.getBoolean("executeOnRecovery"),
                            bundle.getBoolean("executeOnMessage"),
                            bundle.getBundle("intentBundle"));
                } catch (Exception e) {
                    mainEntry.handleError(e);
                }
                return;
            }

            switch (msg.what) {
                // Buttons depend on code: 0 gives OK; 1 gives OK and Cancel; 3 gives Yes, No and a
                // neutral Cancel; 4 gives Yes and No; 5 gives Cancel alone. Each button dismisses
                // the dialog and sends a result to setMessageBoxButtonClick: 1 for OK, 6 for Yes,
                // 7 for No, 2 for Cancel. The result is skipped when no user interface exists.
                case Utils.MESSAGEBOX_DIALOG_ID:
                    try {
                        int code = msg.getData().getInt("code");
                        String title = msg.getData().getString("title");
                        String message = msg.getData().getString("message");
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainEntry);
                        if (!StringUtils.IsEmptyString(title))
                            builder.setTitle(title);
                        if (!StringUtils.IsEmptyString(message))
                            builder.setMessage(message);

                        // Each button reports its message box result code to the user interface
                        if (code == 0 || code == 1) {
                            builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    XoneGlobalUI ui = getUserInterface();
                                    if (ui != null)
                                        ui.setMessageBoxButtonClick(1);
                                    dialog.dismiss();
                                }
                            });
                        }
                        if (code == 3 || code == 4) {
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    XoneGlobalUI ui = getUserInterface();
                                    if (ui != null)
                                        ui.setMessageBoxButtonClick(6);
                                    dialog.dismiss();
                                }
                            });
                        }
                        if (code == 3 || code == 4) {
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    XoneGlobalUI ui = getUserInterface();
                                    if (ui != null)
                                        ui.setMessageBoxButtonClick(7);
                                    dialog.dismiss();
                                }
                            });
                        }
                        if (code == 1 || code == 5) {
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    XoneGlobalUI ui = getUserInterface();
                                    if (ui != null)
                                        ui.setMessageBoxButtonClick(2);
                                    dialog.dismiss();
                                }
                            });
                        }
                        if (code == 3) {
                            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    XoneGlobalUI ui = getUserInterface();
                                    if (ui != null)
                                        ui.setMessageBoxButtonClick(2);
                                    dialog.dismiss();
                                }
                            });
                        }

                        // Not cancelable, so back presses and outside touches cannot close it; the
                        // box closes only through one of its buttons.
                        builder.setCancelable(false);
                        final AlertDialog alert = builder.create();

                        alert.setOwnerActivity(mainEntry);
                        alert.show();
                    } catch (Exception e) {
                        mainEntry.handleError(e);
                    }
                    break;

                case Utils.QUITAPP:
                    try {
                        // An arg2 of 1 maps to true; any other value maps to false.
                        mainEntry.quitApp(msg.arg2 == 1 ? true : false);
                    } catch (Exception e) {
                        mainEntry.handleError(e);
                    }
                    break;

                case Utils.ITEM_CLICK:
                    try {
                        // Without app data there is no collection to open, so the app is quit
                        // instead; the break leaves the switch.
                        if (appData == null) {
                            mainEntry.quitApp(true);
                            break;
                        }

                        int mode = msg.getData().getInt("mode");
                        int mask = msg.getData().getInt("mask");

                        String collName = msg.getData().getString("collname");
                        final IXoneCollection collection = appData.GetCollection(collName);
                        // A missing collection is turned into an exception here, so the catch
                        // below reports it through handleError.
                        if (collection == null)
                            throw new NullPointerException("Collection " + collName + " not found");

                        // mode 0 opens the collection's list screen, or the calendar screen when
                        // the collection's "viewmode" property is "calendar". Any other mode opens
                        // the edit view with "newobject" set. The two request codes let the
                        // activity result tell the two launches apart.
                        if (mode == 0) {
                            Intent intent;

                            if (TextUtils.equals(collection.CollPropertyValue("viewmode"), "calendar"))
                                intent = new Intent(mainEntry, MainCalendarViewActivity.class);
                            else
                                intent = XoneBaseActivity.getTargetMainListCollection(collection);

                            intent.setAction(Intent.ACTION_MAIN);
                            intent.putExtra("collname", collName);
                            intent.putExtra("mode", mode);
                            intent.putExtra("mask", mask);
                            mainEntry.startActivityForResult(intent, Utils.ACTIVITY_MAINCOLL_ITEM);
                        } else {
                            Intent intent = XoneBaseActivity.getTargetEditView(collection);

                            intent.setAction(Intent.ACTION_MAIN);
                            intent.putExtra("collname", collName);
                            intent.putExtra("newobject", true);
                            intent.putExtra("mode", mode);
                            intent.putExtra("mask", mask);

                            mainEntry.startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
                        }
                    } catch (Exception e) {
                        mainEntry.handleError(e);
                    }
                    break;
            }

        } catch (Exception e) {
            mainEntry.handleError(e);
        }
    }

    /**
     * Returns null when app data is absent; otherwise casts the app's user interface to
     * XoneGlobalUI. A click after the app data is gone therefore only dismisses the dialog.
     */
    @Nullable
    private XoneGlobalUI getUserInterface() {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
            return null;

        return (XoneGlobalUI) appData.getUserInterface();
    }

    /**
     * Static, so it holds no reference to the handler, and it keeps the activity only through a
     * WeakReference. If the activity is gone when OK is clicked, only the dialog is dismissed.
     */
    private static class ShowInfoMessageOnClick implements DialogInterface.OnClickListener {

        private final WeakReference<mainEntry> weakReferenceMainEntry;

        private ShowInfoMessageOnClick(mainEntry mainEntryInstance) {
            this.weakReferenceMainEntry = new WeakReference<>(mainEntryInstance);
        }

        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            mainEntry mainEntry = weakReferenceMainEntry.get();
            if (mainEntry == null)
                return;

            // Outside the login process the screen finishes; during it, the login is started
            // again. The login flag is cleared in both cases.
            if (mainEntry.isNotInLoginProcess()) {
                mainEntry.finish();
            } else {
                mainEntry.doLoginProcess();
            }
            mainEntry.setIsInLoginProccess(false);
        }
    }
}
