/*
 * Runs an upload on a single background thread under a Failsafe retry policy, then reports the
 * result through a completion handler. If the arguments mark a folder, one PUT creates it. For a
 * file, a first PUT returns one endpoint per part, and each part is streamed to its endpoint by a
 * separate curl process that also yields the part's ETag. A last PUT, built from those ETags,
 * completes the upload. Every retried run repeats the whole sequence with a new client ID, and any
 * failure is thrown so it reaches the returned future.
 */
package com.lorveno.agent.handler;

import com.lorveno.agent.CommandLineArgs;
import com.lorveno.agent.event.Details;
import com.lorveno.agent.request.CompleteUploadRequest;
import com.lorveno.agent.request.ResourceRequest;
import com.lorveno.agent.response.DFResponse;
import com.lorveno.agent.response.PartETagResponse;
import com.lorveno.agent.utils.APIUtils;
import com.lorveno.agent.utils.CustomRetryPolicyTemplate;
import com.lorveno.agent.utils.FileUtil;
import com.lorveno.agent.utils.ResponseTranslator;
import com.lorveno.agent.utils.TranslatorUtil;
import com.lorveno.props.Constants;
import com.roxstudio.utils.CUrl;

import dev.failsafe.Failsafe;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadApiReqHandler extends BaseAPIRequestHandler<ResourceRequest> {

	/**
	 * One thread per handler, so uploads from successive handle calls run one after another; the
	 * same executor is passed on to the completion handler.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private TranslatorUtil translator = new TranslatorUtil();
	/**
	 * Replaced on every executeAsync call and shared by all callbacks of this handler.
	 */
	private HandleCompletion completer;

	private static final String ETAG ="ETag";
	/**
	 * Compared with a plain int below; the Integer is unboxed, so the comparison is numeric.
	 */
	private static final Integer SUCCESS_CODE = 0;
	private static final String FOOTER = "footer";
	private static final String CODE = "code";
	private static Logger log = LoggerFactory.getLogger(UploadApiReqHandler.class);

	public UploadApiReqHandler(CommandLineArgs args, TokenProvider tokenProvider) {
		super(args, tokenProvider);
	}

	@Override
	public void handle(ResourceRequest resourceRequest) {
		log.trace("[Upload handler Called.]");
		StopWatch sw = new StopWatch();
		sw.start();
		try {
			executeAsync(resourceRequest);
		} catch (Exception e) {
			log.warn("Failed to handle Upload request for file={}", resourceRequest.getFileName(), e);
		} finally {
	        sw.stop();
	        log.info("Time required to handle upload (ms) = {}", sw.getTime(TimeUnit.MILLISECONDS));
		}
	}
	
	
	private void executeAsync(ResourceRequest uploadReq) {
		
		CustomRetryPolicyTemplate<String> customTemp = new CustomRetryPolicyTemplate<>();
		
    	CompletableFuture<Void> future = Failsafe.with(customTemp.retryPolicyTemplate())
    	        .with(executor)
    	        .runAsync(() -> {
    	        	try {
    	        		handleFileUpload(uploadReq);
    	        	}catch(Exception e) {
    	        		// Checked exceptions are wrapped, so a failed future carries a
    	        		// RuntimeException whose cause is the original error.
    	        		throw new RuntimeException(e);
    	        	}
    	        });
    	
    	// Built on the calling thread after scheduling, so this may run while the upload is
    	// already in progress.
    	Details details = translator.generateNotificationDetails(uploadReq, this.args);
    	
    	completer = new HandleCompletion();
    	
        // Runs once the retried task ends, with ex null on success or holding the last failure.
        future.whenComplete((result, ex) -> {
        	completer.handleCompletion(ex, details, executor);
        });
	}

	
	private void handleFileUpload(ResourceRequest uploadReq) throws IOException {
		String clientId = APIUtils.uniqueID();
		
		// An explicit folder flag creates a folder; a path that is a folder without that flag is
		// rejected; anything else is uploaded as a file.
		if (this.args.isItFolder) {
			log.info("New folder creation requested.");
			createFolderResource(uploadReq, clientId);
		} else if (FileUtil.getIsItFolder(this.args)) {
			log.error("File is recognized as folder - not supported.");
			throw new IllegalArgumentException("Folder upload not supported: " + this.args.getFilePath(this.args));
		} else {
			DFResponse response = getUploadEndPoints(uploadReq, clientId);
			List<PartETagResponse> partEtag = addResourceViaEndpointUsingSys(response);
			response.setPartETag(partEtag);
			// The completion ID from the first response is copied into the request ID before the
			// completion request is built from this response.
			response.setReqComID(response.getResCompletionID());
			response.setClientId(clientId);

			CompleteUploadRequest compUplReq = translator.generateCompleteUploadReq(response, this.args);
			completeUpload(compUplReq);
		}
	}

	/**
	 * Succeeds only on HTTP 200 with footer.code equal to 0. Any other status or code throws, and
	 * a body without a footer fails inside the JSON parser.
	 */
	private void createFolderResource(ResourceRequest uploadReq, String clientId) {
		CUrl curlGetEndpoint = generateInsertResCurl(uploadReq, clientId);
		byte[] exec = curlGetEndpoint.exec();
		String addRescResponse = new String(exec);
		int httpCode = curlGetEndpoint.getHttpCode();
		if (httpCode == 200) {
			JSONObject jsonResponse = new JSONObject(addRescResponse);
			int code = jsonResponse.getJSONObject(FOOTER).getInt(CODE);
			if (code != SUCCESS_CODE) {
				log.info("Failed to Create Folder. Check Upload ID if mentioned.");
				throw new RuntimeException("Folder creation failed with code " + code);
			} else {
				log.info("Folder Created Successfully.");
			}
		} else {
			log.error("Failed to execute folder creation request. HTTP Code: {}. Initialization Retry.", httpCode);
			throw new RuntimeException("HTTP request failed with exit code " + httpCode);
		}
	}

	private DFResponse getUploadEndPoints(ResourceRequest uploadReq, String clientId) {
		CUrl curlGetEndpoint = generateInsertResCurl(uploadReq, clientId);
		byte[] exec = curlGetEndpoint.exec();
		// The bytes are decoded with the platform default charset.
		String addRescResponse = new String(exec);
		int httpCode = curlGetEndpoint.getHttpCode();
		log.debug("Execution Code : " + httpCode);
		if (httpCode == 200) {
			return ResponseTranslator.extractUploadEndpoints(addRescResponse);
		} else {
			log.error("Failed to execute GetUploadEndPoints request. HTTP Code: {}. Initialization Retry.", httpCode);
			throw new RuntimeException("HTTP request failed with exit code " + httpCode);
		}
	}

	/**
	 * The same PUT to the resource route serves both folder creation and the request for part
	 * endpoints; only the translated body differs.
	 */
	private CUrl generateInsertResCurl(ResourceRequest resourceRequest, String clientId) {
		Map<String, String> headerMap = curlHeaderMap(tokenProvider);
		CUrl curlGetEndpoint = new CUrl();
		if (this.args.insecure) {
			curlGetEndpoint.insecure();
		}
		String addRescDetails = translator.generateAddRescDetails(resourceRequest, clientId, this.args);

		curlGetEndpoint.opt("-X", "PUT")
				.location().url(Constants.UPLOAD_RESOURCE_ROUTE)
				.headers(headerMap).data(addRescDetails);
		return curlGetEndpoint;
	}

	/**
	 * Example with a part size of 100 bytes and a 250-byte file: ceil(2.5) gives 3 chunks, so
	 * exactly 3 endpoints are required, and the ranges are 0-99, 100-199 and 200-249. An empty
	 * file gives 0 chunks, needs an empty endpoint list and returns an empty list.
	 */
	private List<PartETagResponse> addResourceViaEndpointUsingSys(DFResponse addResourceResponse) throws IOException {
		Objects.requireNonNull(addResourceResponse, "[ Upload response must be non Null value.]");
		List<String> endpoints = addResourceResponse.getAllEndpoints();
		File file =  new File(this.args.getFilePath(this.args));
		long fileSize = file.length();
		int numberOfChunks = (int) Math.ceil((double) fileSize / Constants.UPLOAD_PART_SIZE);
		log.debug("No. of Endpoints={}, chunks={}", endpoints.size(), numberOfChunks);
		if (endpoints.size() != numberOfChunks) {
			throw new IllegalStateException("The number of chunks must be equal to the number of endpoints.");
		}

		List<PartETagResponse> partETags = new ArrayList<>();
		for (int chunkIndex = 0; chunkIndex < numberOfChunks; chunkIndex++) {
			PartETagResponse partETag = new PartETagResponse();
			// Each entry is added before its ETag is known. If curl prints no ETag line, the entry
			// stays with its fields unset.
			partETags.add(partETag);
			String endPoint = endpoints.get(chunkIndex);
			Integer partNo = chunkIndex + 1;
			// Inclusive byte range of this part, the last part ending at the end of the file
			long startByte = chunkIndex * Constants.UPLOAD_PART_SIZE;
			long endByte = Math.min(partNo * Constants.UPLOAD_PART_SIZE - 1, fileSize - 1);
			log.debug("Uploading chunk {} of {} (startByte={}, endByte={})", partNo, numberOfChunks, startByte, endByte);
			// With -v, curl prints response headers on standard error; merging it into standard
			// output lets the loop below see the ETag header.
			Process process = generateCurlForChunk(endPoint, file, startByte, endByte).redirectErrorStream(true).start();
			// Writing on another thread while this thread drains curl's output keeps both pipes
			// moving, so neither side blocks on a full buffer.
			CompletableFuture<Void> sent = CompletableFuture.runAsync(() -> sendChunk(process, file, startByte, endByte));
			try (BufferedReader inputStream = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String response;
				// Reads until curl closes its output. Every line that contains "etag" in any case
				// overwrites the part's ETag, so the last such line wins.
				while ((response = inputStream.readLine()) != null) {
					if (StringUtils.containsIgnoreCase(response, ETAG)) {
						String eTag = APIUtils.extractETag(response);
						partETag.seteTag(eTag);
						partETag.setPartNumber(partNo);
						log.trace("Received ETag for part={} eTag={}", partNo, eTag);
					}
				}
			}
			// Parts go strictly one after another. A write failure is rethrown here as a
			// CompletionException wrapping the UncheckedIOException.
			sent.join();
		}
		return partETags;
	}

	// Writes the part's bytes to curl's standard input, while its output is read; transferTo moves 2 GB a call at most
	private void sendChunk(Process process, File file, long startByte, long endByte) {
		// Closing the body channel closes curl's standard input, which ends the request body.
		try (FileChannel content = FileChannel.open(file.toPath());
				WritableByteChannel body = Channels.newChannel(process.getOutputStream())) {
			long position = startByte;
			long sent;
			// Example for the range 200-249: position starts at 200 and asks for 50 bytes. The
			// loop stops once position passes 249, or when a call moves nothing.
			while (position <= endByte && (sent = content.transferTo(position, endByte + 1 - position, body)) > 0) {
				position += sent;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private ProcessBuilder generateCurlForChunk(String endPoint, File file, long startByte, long endByte) {
		// For bytes 200-249 of a 250-byte file this gives "Content-Range: bytes 200-249/250" and
		// "Content-Length: 50".
		String contentRange = String.format("Content-Range: bytes %d-%d/%d", startByte, endByte, file.length());
		String contentLength = "Content-Length: " + (endByte - startByte + 1);
		// The part comes on standard input: its length is given, and the empty Transfer-Encoding keeps it unchunked
		return new ProcessBuilder("curl", "-v", "-X", "PUT", endPoint, "-H", contentRange, "-H", contentLength,
				"-H", "Transfer-Encoding:", "-T", "-");
	}

	/**
	 * Only the JSON footer code is checked, not the HTTP status: code 0 logs success, any other
	 * code throws, and a body that is not JSON throws from the parser.
	 */
	private void completeUpload(CompleteUploadRequest request) {
		CUrl curlCompleteAddResc = generateCompleteUploadCurl(request);
		byte[] exec = curlCompleteAddResc.exec();

		String response = new String(exec);
		if (response != null) {
			JSONObject responseJson = new JSONObject(response);
			JSONObject footerObject = responseJson.getJSONObject(FOOTER);

			int code = footerObject.getInt(CODE);
			if (code != SUCCESS_CODE) {
				log.error("Failed to upload the resource. Response code: " + code);
				throw new RuntimeException("Upload completion failed with code " + code);
			} else {
				log.info("File uploaded successfully.");
			}
		}
	}

	private CUrl generateCompleteUploadCurl(CompleteUploadRequest request) {
		Map<String, String> headerMap = curlHeaderMap(this.tokenProvider);
		// org.json builds the body from the request's public getters, so the inherited header and
		// action are sent along with the part data.
		String reqJSON = new JSONObject(request).toString();
		CUrl curlCompleteAddResc = new CUrl();
		if (this.args.insecure) {
			curlCompleteAddResc.insecure();
		}
		curlCompleteAddResc.opt("-X", "PUT")
				.location().url(Constants.COMPLETE_UPLOAD_ROUTE)
				.headers(headerMap).data(reqJSON);
		return curlCompleteAddResc;
	}
}
