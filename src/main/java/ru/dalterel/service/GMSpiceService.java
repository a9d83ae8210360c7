/*
 * Runs RoboSpice requests without a cache and supplies no default foreground notification.
 */
package ru.dalterel.service;

import android.app.Notification;

import com.octo.android.robospice.UncachedSpiceService;

public class GMSpiceService extends UncachedSpiceService {

	@Override
	public Notification createDefaultNotification() {
		return null;
	}

}
