/*
 * Deletes a remote resource by running the curl executable as a child process and reading the JSON
 * footer from its output. handle starts the work on a single-thread executor under a Failsafe
 * retry policy, where deleteResource signals a retryable failure by throwing. When the future
 * finishes, HandleCompletion records success or failure in a Details object, may send a
 * notification mail, and shuts the executor down.
 */
package com.lorveno.agent.handler;

import com.lorveno.agent.CommandLineArgs;
import com.lorveno.agent.bo.Action;
import com.lorveno.agent.event.Details;
import com.lorveno.agent.request.ResourceRequest;
import com.lorveno.agent.utils.CustomRetryPolicyTemplate;
import com.lorveno.agent.utils.TranslatorUtil;
import com.lorveno.props.Constants;

import dev.failsafe.Failsafe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete request handler. 
 * 
 */
public class DeleteAPIRequestHandler extends BaseAPIRequestHandler<ResourceRequest>{
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private TranslatorUtil translator = new TranslatorUtil();
	private HandleCompletion completer;

	/*
	 * Curl related Info
	 */
	private static final String AUTHORIZATION_BEARER = "Authorization: Bearer ";
	private static final String CONTENT_TYPE_APPLICATION_JSON = "Content-Type: application/json";

	private static final Integer SUCCESS_CODE=0;
	private static final String FOOTER="footer";
	private static final String CODE="code";
	private static final String INVALID="[ Invalid Details. ]";
	
	private static final Logger log = LoggerFactory.getLogger(DeleteAPIRequestHandler.class);

	public DeleteAPIRequestHandler(CommandLineArgs args, TokenProvider tokenProvider) {
		super(args, tokenProvider);
	}

	@Override
	public void handle(ResourceRequest request) {
		log.trace("Delete handler called. resourceId={}, user={}", request.getResourceId(), args.getUsername(args));
		// The catch only sees errors raised while setting up the task; failures during the curl
		// run reach HandleCompletion through the future instead.
		try {
			executeAsync(request);
		} catch (Exception e) {
			log.warn("Failed to execute Delete Request.", e);
		}
	}

	private void executeAsync(ResourceRequest request) {
		CustomRetryPolicyTemplate<String> customTemp = new CustomRetryPolicyTemplate<>();
		CompletableFuture<Void> future = Failsafe.with(customTemp.retryPolicyTemplate()).with(executor).runAsync(() -> {
			try {
				deleteResource(request);
			} catch (Exception e) {
				// Wrapped because the Runnable lambda cannot throw checked exceptions; the retry
				// policy then decides from this exception whether to run deleteResource again.
				throw new RuntimeException(e);
			}
		});

		Details details = generateNotificationDetails(request);
		completer = new HandleCompletion();		
		// If the future has already completed, whenComplete runs the callback at once on this
		// thread.
		future.whenComplete((result, ex) -> completer.handleCompletion(ex, details, executor));
	}
	

	/**
	 * Returns true either on footer code 0 or on a message equal to INVALID, which a retry could
	 * not change; any other outcome, including output with no footer line, ends in the thrown
	 * exception so the retry policy can try again.
	 */
	private boolean deleteResource(ResourceRequest request) throws Exception {
        log.trace("Curl command for delete resource being executed.");
		// Merging stderr into stdout means curl's verbose -v lines and the response body are read
		// from one stream; only lines containing the word footer are parsed as JSON.
		Process process = generateCurl(request).redirectErrorStream(true).start();
		
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			int exitCode = process.waitFor();
			log.debug("Execution code : " +exitCode);
			String response;
			
			while ((response = reader.readLine()) != null) {
				log.trace("Response : " + response);
				
				if(response.contains(FOOTER)) {
					JSONObject responseJson = new JSONObject(response);
					JSONObject footerObject = responseJson.getJSONObject(FOOTER);
					Integer code = footerObject.getInt(CODE);
					
					if(code.equals(SUCCESS_CODE)) {
						log.info("Resource deleted successfully.");
						return true;
					}else {
						String msg = footerObject.getString("msg");
						log.info("Failed to delete resource. Message : " +msg);
						
						// Invalid details will not succeed on retry.
						if(msg.equalsIgnoreCase(INVALID)) {
							return true;
						}
					}
				}
			}
		}
		log.error("Failed to execute delete request. Initializing retry.");
		throw new Exception("Failed to execute request.");
	}

	private ProcessBuilder generateCurl(ResourceRequest request) {
		String token = AUTHORIZATION_BEARER + getAccessToken(tokenProvider);
		String deleteResourceJSON = translator.generateDeleteRescDetails(request, args);
		ProcessBuilder pb;
		
		// The two commands differ only in --insecure; the JSON body is sent with --data on a
		// DELETE request.
		if(args.insecure) {
			pb = new ProcessBuilder("curl", "--insecure","-v","--location", "--request",
					"DELETE", Constants.DELETE_RESOURCE_ROUTE, "--header", token, "--header",
					CONTENT_TYPE_APPLICATION_JSON, "--data", deleteResourceJSON);
		}else {
			pb = new ProcessBuilder("curl", "-v","--location", "--request",
					"DELETE", Constants.DELETE_RESOURCE_ROUTE, "--header", token, "--header",
					CONTENT_TYPE_APPLICATION_JSON, "--data", deleteResourceJSON);
		}
		return pb;
	}
	
	private Details generateNotificationDetails(ResourceRequest request) {
		Details details = new Details();
		details.setAction(Action.DELETE);
		details.setEmail(args.getUsername(args));
		// The URI is taken from the command-line resourceId, not from the request object.
		details.setUri(args.resourceId);
		return details;
	}

}
