/*
 * Runs one agent request: it validates the access token, builds one handler per action keyed by an
 * action string, and then passes the request built from the arguments to the handler for the
 * action the arguments select. Token validation comes first, so an invalid or unauthorized token
 * throws before any handler is created.
 */
package com.lorveno.agent;

import com.lorveno.agent.handler.BaseAPIRequestHandler;
import com.lorveno.agent.handler.DeleteAPIRequestHandler;
import com.lorveno.agent.handler.DownloadAPIRequestHandler;
import com.lorveno.agent.handler.FetchDashboardAPIRequestHandler;
import com.lorveno.agent.handler.SharedResourceAPIReqHandler;
import com.lorveno.agent.handler.TokenProvider;
import com.lorveno.agent.handler.UploadApiReqHandler;
import com.lorveno.agent.request.BaseRequest;
import com.lorveno.agent.utils.ActionTranslator;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleService {

	/**
	 * Only initHandlers fills this map, and its keys must equal the strings
	 * ActionTranslator.identifyAction returns, or the lookup in serve finds nothing.
	 */
	private final Map<String, BaseAPIRequestHandler> handlers = new HashMap<>();
	private static final Logger log = LoggerFactory.getLogger(ConsoleService.class);

	private void initHandlers(CommandLineArgs args, TokenProvider tokenProvider) {
		// An exception while constructing a handler is only logged, which leaves just the handlers
		// put before the failure, and serve then throws IllegalArgumentException for the missing
		// actions.
		try {
			// Initialize handlers once, pass required parameters
			handlers.put("upload", new UploadApiReqHandler(args, tokenProvider));
			handlers.put("delete", new DeleteAPIRequestHandler(args, tokenProvider));
			handlers.put("download", new DownloadAPIRequestHandler(args, tokenProvider));
			handlers.put("fetch-dashboard", new FetchDashboardAPIRequestHandler(args, tokenProvider));
			handlers.put("shared-resource", new SharedResourceAPIReqHandler(args, tokenProvider));
			log.debug("Cached handler instances: {}", handlers.keySet());
		} catch (Exception e) {
			log.warn("Failed to Load Properties file.", e);
		}
	}

	public void serve(CommandLineArgs args, TokenProvider tokenProvider) {

		// Obtain the JWT access token from the token provider
		String accessToken = tokenProvider.getAccessToken();

		TokenValidator tokenValidator = new TokenValidator();
		// This throws a RuntimeException when the key cannot be loaded, the signature check fails
		// or the DFAA claim is not enabled.
		tokenValidator.validate(accessToken);

		// Initialize handlers once
		initHandlers(args, tokenProvider);

		// Determine the user action
		String actionByUser = ActionTranslator.identifyAction(args);
		log.debug("User Action: {}", actionByUser);

		// Generate the base request
		BaseRequest request = ActionTranslator.generateRequest(args);

		// Retrieve and handle the appropriate handler
		BaseAPIRequestHandler handler = handlers.get(actionByUser);
		if (handler != null) {
			handler.handle(request);
		} else {
			log.error("No handler found for action: {}", actionByUser);
			throw new IllegalArgumentException("Unsupported action: " + actionByUser);
		}
	}

}
