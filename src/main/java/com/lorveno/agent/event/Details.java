/*
 * Holds one action, the action returned as its result, and the user and file it concerned; the
 * fields are filled through setters and printed together by toString for a notification.
 */
package com.lorveno.agent.event;

import com.lorveno.agent.bo.Action;

/**
 * Notification record of one action and its result.
 */
public class Details {

	private Action action;
	private Action response;
	private String email;
	private String filename;
	private String uri;
	/**
	 * This field has no getter, so toString is the only code that reads it.
	 */
	private String location;
	/**
	 * It is written through setIsFolder and read through isFolder, so the getter and setter names
	 * do not match.
	 */
	private boolean isFolder;

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Action getResponse() {
		return response;
	}

	public void setResponse(Action response) {
		this.response = response;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public void setIsFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	@Override
	public String toString() {
		return "Details [action=" + action + ", response=" + response + ", email=" + email + ", filename=" + filename
				+ ", uri=" + uri + ", location=" + location + ", isFolder=" + isFolder + "]";
	}
}
