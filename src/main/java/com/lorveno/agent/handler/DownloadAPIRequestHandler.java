/*
 * Downloads a resource in two steps: a POST through the CUrl library asks the server for the
 * download details, then the curl executable fetches the file from the returned endpoint into a
 * local path. Both steps run together on a single-thread executor under a Failsafe retry policy,
 * so a failure in either repeats the whole sequence. When the future completes, HandleCompletion
 * records the outcome in Details, may send mail and shuts the executor down.
 */
package com.lorveno.agent.handler;

import com.lorveno.agent.CommandLineArgs;
import com.lorveno.agent.bo.Action;
import com.lorveno.agent.event.Details;
import com.lorveno.agent.request.ResourceRequest;
import com.lorveno.agent.utils.CustomRetryPolicyTemplate;
import com.lorveno.agent.utils.GenerateUniqueNameUtils;
import com.lorveno.agent.utils.ResponseTranslator;
import com.lorveno.agent.utils.TranslatorUtil;
import com.lorveno.props.Constants;
import com.roxstudio.utils.CUrl;

import dev.failsafe.Failsafe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for API download request.
 * 
 */
public class DownloadAPIRequestHandler extends BaseAPIRequestHandler<ResourceRequest>{
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final TranslatorUtil translator = new TranslatorUtil();
	private HandleCompletion completer;
	
	private static final int SUCCESS_CODE = 0;
	private static final String FOOTER = "footer";
	private static final String CODE = "code";
	private static final String MSG = "msg";
	
	private static final Logger log = LoggerFactory.getLogger(DownloadAPIRequestHandler.class);
	
	public DownloadAPIRequestHandler(CommandLineArgs args, TokenProvider tokenProvider) {
		super(args, tokenProvider);
	}

	@Override
	public void handle(ResourceRequest request) {
		log.trace("Download handler called. resourceId={}, user={}", request.getResourceId(), args.getUsername(args));
		// Only errors raised while scheduling are caught here; download failures reach
		// HandleCompletion through the future.
		try {
			executeWithRetry(request);
		} catch (Exception e) {
			log.warn("Failed to handle the Download Request.", e);
		}
	}

	private void executeWithRetry(ResourceRequest request) {
		CustomRetryPolicyTemplate<String> customPolicy = new CustomRetryPolicyTemplate<>();
		CompletableFuture<Void> future = Failsafe.with(customPolicy.retryPolicyTemplate())
				.with(executor).runAsync(() -> {
			try {
				// The value passed on is the whole JSON response, not a bare URL; downloadResource
				// extracts the endpoint and the target path from it.
				String endpoint = getEndpointToDownloadResource(request);
				downloadResource(endpoint);
			} catch (Exception e) {
				// Checked exceptions are wrapped so they can leave the lambda; whether one is
				// retried is left to the retry policy.
				throw new RuntimeException("Retryable exception occurred: ", e);
			}
		});

		Details details = generateNotificationDetails(request);
		
		completer = new HandleCompletion();
		future.whenComplete((result, ex) -> completer.handleCompletion(ex, details, executor));
	}

	/**
	 * Returns the raw response only when the HTTP status is exactly 200 and the footer code is 0;
	 * any other status throws a checked Exception, and a non-zero footer code throws a
	 * RuntimeException carrying the server message, or Unknown error when the footer has none.
	 */
	private String getEndpointToDownloadResource(ResourceRequest request) throws Exception {
		Map<String,String> headerMap = curlHeaderMap(tokenProvider);
		String requestPayload = translator.generateDownloadRescDetails(request, args);
		
		CUrl curl = new CUrl();
		if (args.insecure)
			curl.insecure();
		curl.opt("-X", "POST")
		.location()
		.url(Constants.DOWNLOAD_RESOURCE_ROUTE)
		.headers(headerMap)
		.data(requestPayload);
		log.trace("Executing curl to fetch download endpoint: {}", curl);
		byte[] responseBytes = curl.exec();
		String response = new String(responseBytes);

		int httpCode = curl.getHttpCode();
		if (httpCode != 200) {
			log.error("Failed to fetch download endpoint. HTTP Code: {}. Initialization Retry.", httpCode);
			throw new Exception("HTTP request failed with exit code " + httpCode);
		}
		// Parsing happens only after the status check, so a non-200 body is never read as JSON; a
		// 200 body without a footer object makes getJSONObject throw.
		JSONObject jsonResponse = new JSONObject(response);
		JSONObject footer = jsonResponse.getJSONObject(FOOTER);
		if (SUCCESS_CODE != footer.getInt(CODE))
		{
			String msg = footer.optString(MSG, "Unknown error");
			log.error("Failed to download. Server message: {}", msg);
			throw new RuntimeException("Download not supported: " + msg);
		}
		return response;
	}

	private void downloadResource(String downloadResponse) throws Exception {
		// Getting the Location To Download the File in.
		String endpoint = ResponseTranslator.extractDownloadEndpoint(downloadResponse);
		String downloadPath = GenerateUniqueNameUtils.checkIfFileExists(downloadResponse, args);
		log.info("Resolved download path: {}", downloadPath);
		
		// Building curl command for downloading the resource.
		Process process = createCurlProcess(endpoint, downloadPath).redirectErrorStream(true).start();
		
		// All output is drained before waitFor, so the child is not left blocked writing to a full
		// pipe while this thread waits for it.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            
            int exitCode = process.waitFor();
            log.trace("Curl process output:\n{}", output);
            log.debug("Curl process exited with code: {}", exitCode);

            // Curl's own exit code is the only success test here; the downloaded file's content is
            // not checked.
            if (exitCode != 0) {
                log.error("Failed to download file. Exit Code: {}", exitCode);
                throw new RuntimeException("Download failed with exit code: " + exitCode);
            }
            log.info("File downloaded successfully.");
		}
	}


	/**
	 * The -o option makes curl write the body to the resolved path instead of standard output.
	 */
	private ProcessBuilder createCurlProcess(String endpoint, String path) {
		if(args.insecure) {
			return new ProcessBuilder("curl", "--insecure", "--verbose", endpoint, "-o", path);
		}else {
			return new ProcessBuilder("curl", "--verbose", endpoint, "-o", path);
		}
	}
	
	private Details generateNotificationDetails(ResourceRequest request) {
		Details details = new Details();
		details.setAction(Action.SEARCH);
		details.setEmail(args.getUsername(args));
		details.setFilename(request.getFileName());
		details.setUri(args.resourceId);
		return details;
	}

}
