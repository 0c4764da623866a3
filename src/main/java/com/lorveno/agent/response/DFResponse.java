/*
 * Holds the values parsed out of server JSON replies for one resource operation.
 * ResponseTranslator fills either the completion ID and endpoints from an upload reply, or the uri
 * and location IDs from resource properties. TranslatorUtil later reads the client ID, completion
 * ID and part eTags to build the complete-upload request. Every field can be changed through its
 * setter except the endpoint list, which only grows.
 */
package com.lorveno.agent.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Response entity acting as container for responses and as a model object
 */
public class DFResponse {

	/**
	 * Endpoints are appended in the order the reply lists them, so index i in getEndpoint matches
	 * position i of the reply's endpointList; addEndpoint refuses null.
	 */
	private final List<String> endpoints = new ArrayList<String>();
	private String reqComId;
	private String clientId;
	/**
	 * Stays null until setPartETag is called, and generateCompleteUploadReq iterates it, so it
	 * must be set before that call.
	 */
	private List<PartETagResponse> partETag;
	private int uri;
	private int parentLocationId;
	private int locationId;

	public DFResponse() {
	}

	public DFResponse(int uri, int parentLocationId, int locationId) {
		super();
		this.uri = uri;
		this.parentLocationId = parentLocationId;
		this.locationId = locationId;
	}

	public void addEndpoint(String endpoint) {
		Objects.requireNonNull(endpoint, "Endpoint cannot be null");
		this.endpoints.add(endpoint);
	}

	public int endpointCount() {
		return endpoints.size();
	}

	public String getEndpoint(int index) {
		return endpoints.get(index);
	}

	public List<String> getAllEndpoints() {
		// Callers get a read-only view backed by the live list, so later addEndpoint calls show up
		// in it but callers cannot change it themselves.
		return Collections.unmodifiableList(endpoints); 
	}

	public void setReqComID(String reqComId) {
		this.reqComId = reqComId;
	}

	public String getResCompletionID() {
		return reqComId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public List<PartETagResponse> getPartETag() {
		return partETag;
	}

	public void setPartETag(List<PartETagResponse> partETag) {
		this.partETag = partETag;
	}

	public int getUri() {
		return uri;
	}

	public void setUri(int uri) {
		this.uri = uri;
	}

	public int getParentlocationid() {
		return parentLocationId;
	}

	public void setParentlocationid(int parentLocationId) {
		this.parentLocationId = parentLocationId;
	}

	public int getLocationid() {
		return locationId;
	}

	public void setLocationid(int locationId) {
		this.locationId = locationId;
	}

	@Override
	public String toString() {
		return "DFResponse{" +
		       "endpoints=" + endpoints +
		       ", reqComId='" + reqComId + '\'' +
		       ", clientId='" + clientId + '\'' +
		       ", partETag=" + partETag +
		       ", uri=" + uri +
		       ", parentLocationId=" + parentLocationId +
		       ", locationId=" + locationId +
		       '}';
	}

}
