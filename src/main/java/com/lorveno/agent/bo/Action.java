/*
 * Lists the operation kinds and outcome markers used in notification details, and builds the mail
 * body text for an outcome. Both message methods switch on details.getAction(), not on the
 * constant they are called on. As a result, SUCCESS.getSuccessMsg and FAILURE.getFailureMsg
 * produce texts for the recorded operation.
 */
package com.lorveno.agent.bo;

import com.lorveno.agent.event.Details;

public enum Action {

	SAVE("save"), DELETE("delete"), UPDATE("update"), SEARCH("search"), INSERT("insert"), SHARE("share"),

	/**
	 * These are outcome markers rather than operations, so they reach the default branch if stored
	 * as the operation.
	 */
	SUCCESS("SUCCESS"), FAILURE("FAILURE");

	private String action;

	Action(String value) {
		this.action = value;
	}

	public String getAction() {
		return this.action;
	}

	public String getSuccessMsg(Details details) {

		String msg;
		
		switch (details.getAction()) {
		case SAVE:
			msg = "File Uploaded Successfully " + details.getFilename();
			break;

		case DELETE:
			msg = "File Deteled Successfully with ID " + details.getUri();
			break;

		case UPDATE:
			msg = "File Updated Successfully " + details.getFilename();
			break;

		// SEARCH covers downloads and other lookups: a filename yields the download text, and no
		// filename yields the generic one.
		case SEARCH:

			if (details.getFilename() != null) {
				msg = "File Downloaded Successfully " + details.getFilename();
			} else {
				msg = "Request Executed Successfully.";
			}
			break;

		// INSERT splits on isFolder, so a folder named reports gives "Folder Created Successfully
		// reports".
		case INSERT:
			if(details.isFolder()) {
				msg = "Folder Created Successfully " + details.getFilename();
			}
			else {
				msg = "File Uploaded Successfully " + details.getFilename();
			}
			break;

		case SHARE:
			msg = "File Shared Successfully with ID " + details.getUri();
			break;

		default:
			msg = "Invalid Action.";

		}
		
		return msg;

	}

	public String getFailureMsg(Details details) {

		String msg;
		
		switch (details.getAction()) {
		case SAVE:
			msg = "Failed to Upload File " + details.getFilename();
			break;

		case DELETE:
			msg = "Failed to Delete File with ID " + details.getUri();
			break;

		case UPDATE:
			msg = "Failed to Update File Details " + details.getFilename();
			break;

		// The failure text for SEARCH names the user's email, not the file.
		case SEARCH:
			msg = "Failed to Execute Request for User " + details.getEmail();
			break;

		case INSERT:
			if(details.isFolder()) {
				msg = "Failed to Create Folder " + details.getFilename();
				break;
			}
			else {
				msg = "Failed to Upload File " + details.getFilename();
				break;
			}

		case SHARE:
			msg = "Failed to Share File with ID " + details.getUri();
			break;

		default:
			msg = "Invalid Action.";

		}
		
		return msg;

	}
}
