/*
 * Keeps a token, client ID and content type, and copies the token and content type into a map of
 * HTTP header fields whenever their setters run.
 */
package com.lorveno.agent.request;

import java.util.HashMap;
import java.util.Map;

public class Header {

	/**
	 * Assigning these public fields directly skips the setters, so a token set this way never
	 * reaches the Authorization entry.
	 */
	public String token;
	public String clientId;
	private Map<String, String> headerFields = new HashMap<>();
	private String contentType = null;
	
	private final String AUTHORIZATION = "Authorization";
	private final String BEARER = "Bearer";
	private final String CONTENT_TYPE = "Content-Type";

	public void setContentType(String cType) {
		this.contentType = cType;
		this.headerFields.put(CONTENT_TYPE, this.contentType);
	}

	public String getContentType() {
		return  this.contentType;
	}

	public Map<String, String> getHeaderFields() {
		return headerFields;
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.token = token;
		// A token "abc" is stored as Authorization: "Bearer abc"; each call replaces the earlier
		// entry.
		this.headerFields.put(AUTHORIZATION, BEARER + " " + token);
	}

	public Header() {
		super();
	}

	/**
	 * Goes through setToken so the Authorization entry exists from the start; the no-argument
	 * constructor leaves the map empty.
	 */
	public Header(String token) {
		super();
		setToken(token);
	}

	public String getClientId() {
		return this.clientId;
	}

	public void setClientId(String clientId) {
		// The client ID is kept only in its field and is never added to the header map.
		this.clientId = clientId;
	}
}
