/*
 * Plain holder for one notification's title, text, button name and resource id.
 */
package com.valrevia.ntv.models;

public class AppNotification {
    public String remoteButtonName;
    public String notificationTitle;
    public String contentText;
    public int resourceId;
}
