/*
 * Holds the in-memory click handlers for one posted notification: an optional body-click runnable
 * and the action buttons keyed by their ID. The manager fills it when posting, and the click
 * receiver reads it when a tap broadcast arrives.
 */
package com.pelvera.android.framework.notifications;

import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;

import java.util.HashMap;

public class XOneNotification {
    private final HashMap<Integer, XOneNotificationButton> mapButtons;
    private NotificationExecuteNodeRunnable onClick;

    public XOneNotification() {
        this.mapButtons = new HashMap<>();
    }

    public void setOnClick(NotificationExecuteNodeRunnable onClick) {
        this.onClick = onClick;
    }

    public void addButton(Integer nId, XOneNotificationButton notificationButton) {
        this.mapButtons.put(nId, notificationButton);
    }

    public NotificationExecuteNodeRunnable getOnClick() {
        return onClick;
    }

    public XOneNotificationButton getButton(Integer nNotificationButtonId) {
        return this.mapButtons.get(nNotificationButtonId);
    }
}
