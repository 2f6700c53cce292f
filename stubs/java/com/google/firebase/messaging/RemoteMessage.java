/*
 * Stand-in for Firebase Cloud Messaging's message: its id, its data map and an optional
 * notification part. The push service can't be had here; the sender builds the message itself.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

	public static class Notification {
		private final String title;
		private final String body;

		public Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}

	private final String messageId;
	private final Map<String, String> data;
	private final Notification notification;

	public RemoteMessage(String messageId, Map<String, String> data, Notification notification) {
		this.messageId = messageId;
		this.data = data;
		this.notification = notification;
	}

	public String getMessageId() {
		return messageId;
	}

	public Map<String, String> getData() {
		return data;
	}

	/** Null for a message with data only. */
	public Notification getNotification() {
		return notification;
	}
}
