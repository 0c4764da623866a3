/*
 * Shared base for the resource handlers: it requires non-null CommandLineArgs and TokenProvider at
 * construction and builds the JSON and bearer-token headers the subclasses send with their curl
 * calls.
 */
package com.lorveno.agent.handler;

import com.lorveno.agent.CommandLineArgs;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class BaseAPIRequestHandler<T> implements APIRequestHandler<T> {
	/*
	 * Resource Parameter
	 */
	public static final String UPLOAD_HANDLER = "upload";
	public static final String DELETE_HANDLER = "delete";
	public static final String DOWNLOAD_HANDLER = "download";
	public static final String SHARED_RESOURCE = "shared-resource";
	protected static final String DOWNLOAD_PATH="download-path";
	public static final String FETCH_DASHBOARD = "fetch-dashboard";

	protected CommandLineArgs args;
	protected TokenProvider tokenProvider;
	
	public BaseAPIRequestHandler(CommandLineArgs args, TokenProvider tokenProvider) {
		this.args = Objects.requireNonNull(args, "CommandLineArgs cannot be null");
		this.tokenProvider = Objects.requireNonNull(tokenProvider, "TokenProvider cannot be null");
	}
	
    protected String getAccessToken(TokenProvider tokenProvider) {
    	return tokenProvider.getAccessToken();
    }

	/**
	 * Fetches a new access token on every call, since getAccessToken goes straight to
	 * TokenProvider, so each header map costs one token request; a failed login surfaces as the
	 * provider's RuntimeException.
	 */
	protected Map<String,String> curlHeaderMap(TokenProvider tokenProvider) {
		String accessToken = getAccessToken(tokenProvider);
        Map<String, String> headerMap = new HashMap<String,String>();
        headerMap.put("Content-Type", "application/json");
        headerMap.put("Authorization", "Bearer " + accessToken);
		
		return headerMap;
	}
}
