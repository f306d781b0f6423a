// Stand-in for the Umeng feedback SDK's notification type.
package com.umeng.fb;

public enum NotificationType {
	NotificationBar
}
