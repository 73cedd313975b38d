/*
 * Describes one notification action button. The caller builds it and hands it to the manager,
 * which reads its ID, title, data object, node name, parameters and reply settings to build the
 * Android action and then attaches the click runnable through setOnClick.
 */
package com.pelvera.android.framework.notifications;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;
import com.pelvera.interfaces.IXoneObject;

import java.io.Serializable;

public class XOneNotificationButton {
    private final Integer nId;
    private final boolean bDirectReply;
    private final CharSequence sTitle;
    private final String sNodeName;
    private final IXoneObject dataObject;
    /**
     * Used as the hint label of the reply field only when bDirectReply is true, and may be null.
     */
    private final CharSequence sDirectReplyLabel;
    private final Serializable parameters;
    /**
     * The only mutable field. It stays null until the manager posts a notification containing this
     * button, and the click receiver ignores a tap on the button while it is null.
     */
    private NotificationExecuteNodeRunnable onClick;

    public XOneNotificationButton(
            @NonNull Integer nId,
            @NonNull CharSequence sTitle,
            @NonNull IXoneObject dataObject,
            @NonNull String sNodeName,
            boolean bDirectReply,
            @Nullable String sDirectReplyLabel,
            @Nullable Serializable parameters) {
        this.nId = nId;
        this.sTitle = sTitle;
        this.dataObject = dataObject;
        this.sNodeName = sNodeName;
        this.bDirectReply = bDirectReply;
        this.sDirectReplyLabel = sDirectReplyLabel;
        this.parameters = parameters;
    }

    public CharSequence getTitle() {
        return sTitle;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getNodeName() {
        return sNodeName;
    }

    public void setOnClick(NotificationExecuteNodeRunnable onClick) {
        this.onClick = onClick;
    }

    public NotificationExecuteNodeRunnable getOnClick() {
        return onClick;
    }

    public Integer getId() {
        return nId;
    }

    public boolean isDirectReply() {
        return bDirectReply;
    }

    public CharSequence getDirectReplyLabel() {
        return sDirectReplyLabel;
    }

    public Serializable getParameters() { return parameters; }
}
