// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the push server can't be reached
// here, and the real SDK would call it. getToken fails with SERVICE_NOT_AVAILABLE where Play
// services are unavailable, as the service does on such a device, else it completes with a random
// token made once per process.
package com.google.firebase.messaging;

import android.app.ActivityThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
	private static final String TOKEN = UUID.randomUUID().toString();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public Task<String> getToken() {
		if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(
				ActivityThread.currentApplication()) != ConnectionResult.SUCCESS) {
			return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
		}
		return Tasks.forResult(TOKEN);
	}
}
