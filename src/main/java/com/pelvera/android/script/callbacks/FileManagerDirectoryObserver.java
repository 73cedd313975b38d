/*
 * Watches a single directory and forwards creation, deletion, modification and move events to a
 * JavaScript function as an event name plus the affected path. Folder creation and deletion get
 * names of their own, while folder moves share the names used for files. An event value not listed
 * throws inside onEvent. Such errors, like failures from the script, go to the app's last edit
 * view, or are printed when there is none. setJsCallback swaps the target function.
 */
package com.pelvera.android.script.callbacks;

import android.os.FileObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;

import org.mozilla.javascript.Function;

public class FileManagerDirectoryObserver extends FileObserver {
    /**
     * Events subscribed to; each one, and its directory variant where listed, has a case in
     * onEvent.
     */
    private static final int nMask = FileObserver.CREATE |
                                     FileObserver.DELETE |
                                     FileObserver.DELETE_SELF |
                                     FileObserver.MODIFY |
                                     FileObserver.MOVE_SELF |
                                     FileObserver.MOVED_FROM |
                                     FileObserver.MOVED_TO;

    private final IXoneAndroidApp app;

    /**
     * Not final so that setJsCallback can point later events at another function.
     */
    private Function jsCallback;
    public FileManagerDirectoryObserver(@NonNull final IXoneAndroidApp app, @NonNull final File folder, @NonNull final Function jsCallback) {
        super(folder.getAbsolutePath(), nMask);
        this.app = app;
        this.jsCallback = jsCallback;
    }

    @Override
    public void onEvent(final int nEvent, @Nullable final String path) {
        try {
            // nEvent is matched as a whole value, so a flagged combination reaches a named case
            // only when that exact value is listed below.
            switch (nEvent) {
                case FileObserver.CREATE://256
                    XOneJavascript.run(jsCallback, "create", path);
                    break;
                case FileObserver.DELETE://512
                    XOneJavascript.run(jsCallback, "delete", path);
                    break;
                case FileObserver.DELETE_SELF://1024
                    XOneJavascript.run(jsCallback, "deleteSelf", path);
                    break;
                case FileObserver.MODIFY://2
                    XOneJavascript.run(jsCallback, "modify", path);
                    break;
                case FileObserver.MOVE_SELF://2048
                    XOneJavascript.run(jsCallback, "moveSelf", path);
                    break;
                case FileObserver.MOVED_FROM://64
                // The directory variant of a move is reported under the same name as a file move.
                case 1073741888://IN_ISDIR | MOVED_FROM
                    XOneJavascript.run(jsCallback, "movedFrom", path);
                    break;
                case FileObserver.MOVED_TO://128
                case 1073741952://IN_ISDIR | MOVED_TO
                    XOneJavascript.run(jsCallback, "movedTo", path);
                    break;
                // Unlike moves, directory creation and deletion are told apart from file events
                // with their own names.
                case 1073742080://IN_ISDIR | CREATE
                    XOneJavascript.run(jsCallback, "folderCreated", path);
                    break;
                case 1073742336://IN_ISDIR | DELETE
                    XOneJavascript.run(jsCallback, "folderDeleted", path);
                    break;
                // Sent when the watch goes away; nothing is passed to the script for it.
                case 32768://IN_IGNORED
                    break;
                default:
                    // Any other value lands in the catch below, so an unexpected event is reported
                    // rather than leaving onEvent.
                    throw new IllegalStateException("Unknown file event " + nEvent);
            }
        }
        catch (Exception e) {
            // The last edit view is cast to IXoneActivity so it can show the error; without one,
            // the stack trace is printed.
            final IXoneActivity editView = (IXoneActivity) app.getLastEditView();
            if(editView != null) {
                editView.handleError(e);
            }
            else {
                e.printStackTrace();
            }
        }
    }

    public void setJsCallback(Function jsCallback) {
        this.jsCallback = jsCallback;
    }
}
