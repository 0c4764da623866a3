/*
 * Adds the fields of an upload completion request to the shared header and action. In the upload
 * handler, org.json converts it through its getters, so any getter added here also becomes a field
 * of the JSON sent to the server.
 */
package com.lorveno.agent.request;

import com.lorveno.agent.bo.Action;

import java.util.List;
import java.util.Map;

public class CompleteUploadRequest extends BaseRequest {

	private List<Map<String, Object>> partETagCombo;
    private String updateType;
    private String versionFlag;
    private String dfReqId;
    
	public CompleteUploadRequest(Header header, Action act) {
		super(header, act);
	}

	public List<Map<String, Object>> getPartETagCombo() {
		return partETagCombo;
	}

	public void setPartETagCombo(List<Map<String, Object>> partETagCombo) {
		this.partETagCombo = partETagCombo;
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

	public String getDfReqId() {
		return dfReqId;
	}

	public void setDfReqId(String dfReqId) {
		this.dfReqId = dfReqId;
	}

	/**
	 * Leaves out the inherited header and action, so the bearer token is not part of this text.
	 */
	@Override
	public String toString() {
		return "CompleteUploadRequest [dfReqId=" + dfReqId + ", partETagCombo=" + partETagCombo + ", updateType="
				+ updateType + ", versionFlag=" + versionFlag + "]";
	}
}
