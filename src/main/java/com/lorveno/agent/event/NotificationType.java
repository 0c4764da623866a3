/*
 * Notification channels, each paired with a lowercase name that getType returns.
 */
package com.lorveno.agent.event;

public enum NotificationType {

	EMAIL("email"), DASHBOARD("dashboard");

	private String type;

	NotificationType(String value) {
		this.type = value;
	}

	public String getType() {
		return this.type;
	}

}
