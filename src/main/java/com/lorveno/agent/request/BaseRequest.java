/*
 * Holds the header and action shared by request bodies; with the one-argument constructor the
 * header stays null until setHeader is called.
 */
package com.lorveno.agent.request;

import com.lorveno.agent.bo.Action;

public class BaseRequest {
	private Header header;
	private Action action;
	
	public BaseRequest(Header header, Action action) {
		super();
		this.header = header;
		this.action = action;
	}

	public BaseRequest(Action action) {
		super();
		this.action = action;
	}

	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}
}
