/*
 * Sends a fetch-dashboard request with the CUrl library and logs the server's reply. The call runs
 * on a single-thread executor under a Failsafe retry policy, where a non-200 status throws and so
 * becomes a retry candidate. HandleCompletion then records the outcome, may send mail and shuts
 * the executor down.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle Fetch Dashboard
 * 
 *
 */
public class FetchDashboardAPIRequestHandler extends BaseAPIRequestHandler<ResourceRequest> {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private TranslatorUtil translator = new TranslatorUtil();
	private HandleCompletion completer;
	private static final Logger log = LoggerFactory.getLogger(FetchDashboardAPIRequestHandler.class);

	public FetchDashboardAPIRequestHandler(CommandLineArgs args, TokenProvider tokenProvider) {
		super(args, tokenProvider);
	}

	@Override
	public void handle(ResourceRequest fetchDashboard) {
		log.trace("FetchDashboard handler called. resourceId={}, user={}", fetchDashboard.getResourceId(), args.getUsername(args));
		// Errors during the request itself are not caught here; they reach HandleCompletion
		// through the future.
		try {
			executeAsync(fetchDashboard);
		} catch (Exception e) {
			log.warn("Failed to handle fetchDashboard request. ResourceId={}", fetchDashboard.getResourceId(), e);
		}
	}
	
	private void executeAsync(ResourceRequest request) {
		CustomRetryPolicyTemplate<String> customTemp = new CustomRetryPolicyTemplate<>();
		CompletableFuture<Void> future = Failsafe.with(customTemp.retryPolicyTemplate())
				.with(executor)
				.runAsync(() -> {
					try {
						fetchDashboardResourcesRequest(request);
					} catch (Exception e) {
						// Wrapped so the checked exception can leave the Runnable; the retry
						// policy judges the wrapped exception.
						throw new RuntimeException(e);
					}
				});

		Details details = generateNotificationDetails(request);
		completer = new HandleCompletion();
		future.whenComplete((result, ex) -> {
			completer.handleCompletion(ex, details, executor);
		});
	}

	/**
	 * Success depends on the HTTP status alone: 200 returns true whatever the body says, any other
	 * status throws; executeAsync ignores the returned boolean.
	 */
	public boolean fetchDashboardResourcesRequest(ResourceRequest fetchDashboard) throws Exception {
		/*Header Part*/
		Map<String,String> headerMap = curlHeaderMap(tokenProvider);

		CUrl fetchDashboardCurl = new CUrl();
		if (args.insecure)
			fetchDashboardCurl.insecure();
		/*Data Part*/
		String payload = translator.generateFetchDashboardDetails(fetchDashboard, args);
		// No method option is set here, unlike the download and share handlers; the request
		// carries the JSON headers and the translated payload.
		fetchDashboardCurl.location()
		.url(Constants.FETCH_DASHBOARD_ROUTE)
		.headers(headerMap)
		.data(payload);
		byte[] exec = fetchDashboardCurl.exec();
		int httpCode = fetchDashboardCurl.getHttpCode();
		String fetchDashboardResp = new String(exec);
		log.debug("FetchDashboard HTTP code={}, payload={}", httpCode, payload);
		if (httpCode == 200) {
			log.info("Dashboard response : " + fetchDashboardResp);
			return true;
		}
		log.error("Failed to execute request. HTTP Code: {}. Initialization Retry.", httpCode);
		throw new Exception("HTTP request failed with exit code " + httpCode);
	}
	
	private Details generateNotificationDetails(ResourceRequest fetchDashboard) {
		Details details = new Details();
		details.setAction(Action.SEARCH);
		details.setEmail(args.getUsername(args));
		// With no parent folder id on the command line, the location defaults to dashboard.
		details.setLocation(args.parentFolderId==null?"dashboard":args.parentFolderId);
		return details;
	}

}
