package com.lorveno.agent.response;

/**
 * eTag of an uploaded part and the part's number.
 */
public class PartETagResponse {

	private String eTag;
	private Integer partNumber;

	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	public Integer getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(Integer partNumber) {
		this.partNumber = partNumber;
	}
}
