/*
 * Shares a resource by sending a PUT request through the CUrl library with a translated JSON
 * payload and bearer headers. The request runs on a single-thread executor under a Failsafe retry
 * policy, and only a non-200 HTTP status throws and so can lead to a retry. When the future
 * finishes, HandleCompletion records the outcome, may send mail and shuts the executor down.
 */
package com.lorveno.agent.handler;

import com.lorveno.agent.CommandLineArgs;
import com.lorveno.agent.bo.Action;
import com.lorveno.agent.event.Details;
import com.lorveno.agent.request.ResourceRequest;
import com.lorveno.agent.utils.CustomRetryPolicyTemplate;
import com.lorveno.agent.utils.TranslatorUtil;
import com.lorveno.props.Constants;
import com.roxstudio.utils.CUrl;

import dev.failsafe.Failsafe;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Share the file with the user.
 * 
 *
 */
public class SharedResourceAPIReqHandler extends BaseAPIRequestHandler<ResourceRequest> {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private TranslatorUtil translator = new TranslatorUtil();
	private HandleCompletion completer;
	
	private static final Integer SUCCESS_CODE = 0;
	private static final String FOOTER = "footer";
	private static final String CODE = "code";
	private static final String MSG = "msg";
	
	private static final Logger log = LoggerFactory.getLogger(SharedResourceAPIReqHandler.class);
	
	public SharedResourceAPIReqHandler(CommandLineArgs args, TokenProvider tokenProvider) {
		super(args, tokenProvider);
	}

	@Override
	public void handle(ResourceRequest shareResource) {
		log.trace("Share Resource handler Called.");
		try {
			// Only scheduling errors are caught here; request failures reach HandleCompletion
			// through the future.
			executeAsync(shareResource);
		} catch (Exception e) {
			log.warn("Failed to handle Shared Resource Request.", e);
		}
	}
	
	private void executeAsync(ResourceRequest sharedResource) {
		CustomRetryPolicyTemplate<String> customTemp = new CustomRetryPolicyTemplate<>();
		CompletableFuture<Void> future = Failsafe.with(customTemp.retryPolicyTemplate())
				.with(executor)
				.runAsync(() -> {
					try {
						shareResource(sharedResource);
					} catch (Exception e) {
						// Wrapped so the checked exception can leave the Runnable; the retry
						// policy sees this wrapper.
						throw new RuntimeException(e);
					}
				});

		Details details = generateNotificationDetails(sharedResource);
		completer = new HandleCompletion();
		future.whenComplete((result, ex) -> {
			completer.handleCompletion(ex, details, executor);
		});
	}
	
    /**
     * Any 200 response returns true, even when the footer code is not 0 or no footer is present,
     * so a rejection by the server is logged but not retried; a non-200 status throws.
     */
    private boolean shareResource(ResourceRequest request) throws Exception {
        Map<String, String> headerMap = curlHeaderMap(tokenProvider);
        CUrl curl = new CUrl();
        String req = translator.generateShareRescDetails(request, args);
        curl.opt("-X", "PUT")
        .location()
        .url(Constants.SHARED_RESOURCE_ROUTE)
        .headers(headerMap)
        .data(req);
		if (args.insecure)
			curl.insecure();
        byte[] exec = curl.exec();
        String response = new String(exec);
    	log.trace("Share Resource curl executed. user={}, requestSummary={}", args.getUsername(args), request);
        log.debug("Response : " + response);
        if (curl.getHttpCode() == 200) {
        	// The body is parsed only when it contains the word footer; a 200 body without it
        	// skips both result log lines.
        	if (response.contains(FOOTER)) {
        		JSONObject responseJson = new JSONObject(response);
        		JSONObject footerObject = responseJson.getJSONObject(FOOTER);
        		Integer code = footerObject.getInt(CODE);
        		if (code.equals(SUCCESS_CODE)) {
        			log.info("Resource shared successfully. resourceId={}", request.getResourceId());
        		} else {
        			// optString yields an empty string when the footer has no msg field, so the
        			// log line is still written.
        			log.info("Failed to share resource. Message={}, Resource ID={}", footerObject.optString(MSG), request.getResourceId());
        		}
        	}
            return true;
        }
        log.info("Failed to execute request. Initializing retry.");
        throw new Exception("HTTP request failed with exit code " + curl.getHttpCode());
    }
    
	private Details generateNotificationDetails(ResourceRequest request) {
		Details details = new Details();
		details.setAction(Action.SHARE);
		details.setEmail(args.getUsername(args));
		// The URI comes from the command-line resourceId rather than from the request.
		details.setUri(args.resourceId);
		return details;
	}

}
