/*
 * Stand-in for Firebase's instance id. The token server can't be had here, so the token is made
 * on this device: a random id, the same for the whole run of the process.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

	private static FirebaseInstanceId instance;
	private final String token = UUID.randomUUID().toString();

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null)
			instance = new FirebaseInstanceId();
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Task.forResult(new InstanceIdResult(token));
	}
}
