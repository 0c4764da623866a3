/*
 * Carries the fields that a resource call sends, on top of the action held by BaseRequest. Only
 * the description is taken from the command-line arguments at construction. Every other field
 * starts null and is filled through setters by the code that builds the request for a given call,
 * so fields a call does not set stay null.
 */
package com.lorveno.agent.request;

import com.lorveno.agent.CommandLineArgs;
import com.lorveno.agent.bo.Action;

import java.util.List;
import java.util.Map;

/**
 * Request body of the resource calls: upload, folder creation, dashboard, download, delete and share.
 */
public class ResourceRequest extends BaseRequest {

	private String resourceId;
	private String fileName;
	private String contentType;
	/**
	 * The type is Object, so it holds whatever number or text the caller sets, and no numeric type
	 * is enforced here.
	 */
	private Object contentLength;
	private String description;
	/**
	 * Boxed, so null means the flag was never set, which is distinct from false.
	 */
	private Boolean isItFolder;
	private String parentFolderId;
	private String updateType;
	private String versionFlag;
	private String role;
	private String lastUpdateUser;
	private Long lastUpdateTime;
	private String senderRole;
	/**
	 * One map per entry, with keys and values as the caller supplies them. The setter stores the
	 * given list itself, not a copy.
	 */
	private List<Map<String, Object>> roleDetails;
	/**
	 * Boxed, so it stays null until a caller sets a version.
	 */
	private Integer version;

	/**
	 * The action goes to BaseRequest, and args.description is read directly, so a null args throws
	 * NullPointerException.
	 */
	public ResourceRequest(Action action, CommandLineArgs args) {
		super(action);
		this.description = args.description;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Object getContentLength() {
		return contentLength;
	}

	public void setContentLength(Object contentLength) {
		this.contentLength = contentLength;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getIsItFolder() {
		return isItFolder;
	}

	public void setIsItFolder(Boolean isItFolder) {
		this.isItFolder = isItFolder;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public String getVersionFlag() {
		return versionFlag;
	}

	public void setVersionFlag(String versionFlag) {
		this.versionFlag = versionFlag;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getLastUpdateUser() {
		return lastUpdateUser;
	}

	public void setLastUpdateUser(String lastUpdateUser) {
		this.lastUpdateUser = lastUpdateUser;
	}

	public Long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getSenderRole() {
		return senderRole;
	}

	public void setSenderRole(String senderRole) {
		this.senderRole = senderRole;
	}

	/**
	 * Returns the stored list itself, so any change the caller makes also shows up in this
	 * request.
	 */
	public List<Map<String, Object>> getRoleDetails() {
		return roleDetails;
	}

	public void setRoleDetails(List<Map<String, Object>> roleDetails) {
		this.roleDetails = roleDetails;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
}
