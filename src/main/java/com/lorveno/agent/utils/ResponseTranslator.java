/*
 * Parses JSON bodies returned by the server for upload, resource-property and download calls into
 * DFResponse objects or plain strings. Each method rejects null input first, then reads required
 * keys with org.json getters that throw when a key is absent. Any such failure is logged with the
 * whole body and wrapped in a RuntimeException. Optional keys are tested with has or isNull and
 * yield null, zero or an empty list instead of failing.
 */
package com.lorveno.agent.utils;

import com.lorveno.agent.response.DFResponse;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseTranslator {

	private static final String FILENAME_KEY = "filename";
	private static final String ENDPOINT = "endpoint";
	private static final String HEADER = "header";
	private static final String RESOURCE_PROPERTIES = "resourceProperties";
	private static final String FIELDS = "fields";
	private static final String URI = "uri";
	private static final String LOCATION_ID = "locationid";
	private static final String PARENT_LOCATION_ID = "parentlocationid";
	private static final String DFRESP_ENDPOINTLIST = "endpointList";
	private static final String RESOURCE_COMPLETION_ID = "requestId";
	
	private static final Logger log = LoggerFactory.getLogger(ResponseTranslator.class);

	/**
	 * Deserializes the response body into DFResponse with uploadEndpoint and ResourceCompletionID for upload
	 * @param addResourceResponse
	 * @return DFResponse 
	 */
	public static DFResponse extractUploadEndpoints(String addResourceResponse) {
		Objects.requireNonNull(addResourceResponse, "[ Upload response must be non Null value.]");
		try {
			JSONObject rescResponseJSON = new JSONObject(addResourceResponse);

			// extract resource Completion Id
			JSONObject jsonObject = rescResponseJSON.getJSONObject(HEADER);
			// header.requestId is required; a reply without it fails here, before any DFResponse
			// is created.
			String reqCompID = jsonObject.getString(RESOURCE_COMPLETION_ID);
			DFResponse addResResponse = new DFResponse();
			addResResponse.setReqComID(reqCompID);

			// extract endpoint list
			if (rescResponseJSON.has(DFRESP_ENDPOINTLIST)) {
				JSONArray endpointList = rescResponseJSON.getJSONArray(DFRESP_ENDPOINTLIST);

				for (int i = 0; i < endpointList.length(); i++) {
					JSONObject eachEndpoint = endpointList.getJSONObject(i);

					addResResponse.addEndpoint(eachEndpoint.getString(ENDPOINT));
				}
			}
			return addResResponse;
		} catch (Exception e) {
			log.warn("[ Exception in extracting endpoint =" + addResourceResponse + " ]");
			throw new RuntimeException("Error extracting upload endpoints", e);
		}
	}

	/**
	 * Deserializes the response body into DFResponse with URI, parentlocationid and locationid
	 * @param addResourceResponse
	 * @return DFResponse 
	 */
	public static DFResponse extractResourceProperties(String addResourceResponse) {
		Objects.requireNonNull(addResourceResponse, "[ Upload response must be non Null value.]");

		try {
			JSONObject rescResponseJSON = new JSONObject(addResourceResponse);
			JSONObject jsonObject = rescResponseJSON.getJSONObject(RESOURCE_PROPERTIES);
			DFResponse addResResponse = new DFResponse();

			// Without a fields object the returned DFResponse keeps uri, parentlocationid and
			// locationid at zero. With it, uri and parentlocationid are required, while locationid
			// falls back to 0.
			if (jsonObject.has(FIELDS)) {
				JSONObject fields = jsonObject.getJSONObject(FIELDS);
				addResResponse.setUri(fields.getInt(URI));
				addResResponse.setParentlocationid(fields.getInt(PARENT_LOCATION_ID));
				if (fields.has(LOCATION_ID)) {
					addResResponse.setLocationid(fields.getInt(LOCATION_ID));
				} else {
					addResResponse.setLocationid(0);
				}

			}
			return addResResponse;
		} catch (Exception e) {
			log.warn("[ Exception in extracting resource properties =" + addResourceResponse + " ]");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deserializes download response to extract resource download endpoint
	 * @param downloadRescResponse
	 * @return string as resource endpoint
	 */
	public static String extractDownloadEndpoint(String downloadRescResponse) {
		Objects.requireNonNull(downloadRescResponse, "[ Download response must be non Null value.]");
		try {
			JSONObject rescResponseJSON = new JSONObject(downloadRescResponse);
			// isNull is true both when endpoint is absent and when it is JSON null, so either case
			// returns null instead of throwing.
			if (rescResponseJSON.isNull(ENDPOINT)) {
				return null;
			}
			// The endpoint string sits one level down, under a key with the same name: for
			// {"endpoint":{"endpoint":"x"}} this returns "x". An endpoint value that is not an
			// object throws and is wrapped below.
			JSONObject endpointJSON = rescResponseJSON.getJSONObject(ENDPOINT);
			if (endpointJSON == null || !endpointJSON.has(ENDPOINT)) {
				return null;
			}
			return endpointJSON.getString(ENDPOINT);
		} catch (Exception e) {
			log.warn("[Exception dealing with Endpoint=" + downloadRescResponse + " ]");
			throw new RuntimeException("Error extracting download endpoint", e);
		}
	}

	/**
	 * Deserializes response to extract resource filename to download
	 * @param downloadRescResponse
	 * @return string as resource filename
	 */
	public static String extractFilenameToDownload(String downloadRescResponse) {
		Objects.requireNonNull(downloadRescResponse, "[ Download response must be non Null value.]");
		try {
			JSONObject responseJSON = new JSONObject(downloadRescResponse);

			// A missing filename yields null, which createUniqueFileNameWithIndex rejects in its
			// null check, so checkIfFileExists ends up returning null.
			if (!responseJSON.has(FILENAME_KEY)) {
				return null;
			}

			return responseJSON.getString(FILENAME_KEY);
		} catch (Exception e) {
			log.warn("[Exception in identifying filename for resp: " + downloadRescResponse + " ]");
			throw new RuntimeException("Error extracting filename", e);
		}
	}

}
