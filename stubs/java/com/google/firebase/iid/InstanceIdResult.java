/*
 * Stand-in for Firebase's instance id result, which carries the push token (see
 * FirebaseInstanceId: the token server can't be had here).
 */
package com.google.firebase.iid;

public class InstanceIdResult {

	private final String token;

	InstanceIdResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
