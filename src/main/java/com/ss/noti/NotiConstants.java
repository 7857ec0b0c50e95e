/*
 * Shared intent strings: an action name and a package-name extra key used with it.
 */
package com.ss.noti;

public class NotiConstants {
    public static final String ACTION_NOTI_CHANGED = "com.ss.noti.NOTI_CHANGED";

    public static final String EXTRA_PACKAGE_NAME = "com.ss.noti.EXTRA_PACKAGE_NAME";
}
