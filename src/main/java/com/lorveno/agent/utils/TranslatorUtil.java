package com.lorveno.agent.utils;

import com.lorveno.agent.CommandLineArgs;
import com.lorveno.agent.bo.Action;
import com.lorveno.agent.event.Details;
import com.lorveno.agent.request.CompleteUploadRequest;
import com.lorveno.agent.request.Header;
import com.lorveno.agent.request.ResourceRequest;
import com.lorveno.agent.response.DFResponse;
import com.lorveno.agent.response.PartETagResponse;
import com.lorveno.props.PropsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translator class to prepare Request Models for update requests.
 *
 */
public class TranslatorUtil {
	
	private static final String CID_INCREMENTAL_VAL = "-1";
	private static final String ETAG = "eTag";
	private static final String PART_NUMBER = "partNumber";
	private static final String OWNER = "OWNER";
	private static final String USERNAME = "username";
	private static final String EMAIL = "email";
	private static final String USER_INFO = "userInfo";
	private static final String SHARED_USER_ROLE = "VIEWERS";
	private static Logger log = LoggerFactory.getLogger(TranslatorUtil.class);


	/**
	 * Generate request body for the add resource(upload) call.
	 * 
	 * @param req
	 * @param clientId
	 * @param args
	 * @return JSON body for the add resource API call.
	 */
	public  String generateAddRescDetails(ResourceRequest req, String clientId, CommandLineArgs args) {

		// set System Time in Milliseconds
		Long currentTime = System.currentTimeMillis();
		// These FileUtil calls run before the request is changed, so a missing or unreadable path
		// throws and leaves req as it was.
		String filename = FileUtil.getFileNameFromPath(args);
		String contentType = FileUtil.getContentType(args);
		// Held as Object because folders yield a null size.
		Object contentLength = FileUtil.getFileSize(args);
		Boolean isItFolder = FileUtil.getIsItFolder(args);

		req.setFileName(filename);
		req.setContentType(contentType);
		req.setContentLength(contentLength);
		req.setIsItFolder(isItFolder);
		req.setParentFolderId(args.getParentFolderId(args) );
		req.setUpdateType(FileUtil.handleUpdateType(args));
		req.setVersionFlag(FileUtil.handleVersionFlag(args));
		// other settings
		req.setRole(OWNER);
		// Last update user comes from the "username" property, not from the CLI arguments.
		req.setLastUpdateUser(PropsUtil.getValueAsString(USERNAME));
		req.setLastUpdateTime(currentTime);

		Header h = new Header();
		h.setClientId(clientId);

		// set header to request body
		req.setHeader(h);
		// log filename, size and content type
		log.info("Details : [Name = "+ filename + ", size in bytes = " + contentLength + ", content-type = " + contentType + "]");
		// return request body as JSON
		return new JSONObject(req).toString();

	}

	/**
	 * Generates Complete Upload Request body to be sent after the file has been
	 * uploaded to the appropriate endpoints.
	 * 
	 * @param resp
	 * @param args
	 * @return complete upload request
	 */
	public  CompleteUploadRequest generateCompleteUploadReq(DFResponse resp, CommandLineArgs args) {
		// set Header
		Header h = new Header();
		// The complete-upload client id is the original id with "-1" appended, e.g. "abc" becomes
		// "abc-1".
		h.setClientId(resp.getClientId() + CID_INCREMENTAL_VAL);

		// create instance of complete upload request
		CompleteUploadRequest compUplReq = new CompleteUploadRequest(h, Action.INSERT);
		compUplReq.setUpdateType(FileUtil.handleUpdateType(args));
		compUplReq.setVersionFlag(FileUtil.handleVersionFlag(args));
		// set DFReqId
		compUplReq.setDfReqId(resp.getResCompletionID());

		List<Map<String, Object>> partETagCombo = new ArrayList<Map<String, Object>>();
		// partETag must have been set on resp; a null list throws NullPointerException here.
		for (PartETagResponse part : resp.getPartETag()) {
			// make sure eTag is a non-null value
			Objects.requireNonNull(part.geteTag(), "[ eTag must be non Null value.]");

			// Form elements of PartETagMap
			Map<String, Object> partETag = new HashMap<String, Object>();
			partETag.put(PART_NUMBER, part.getPartNumber());
			partETag.put(ETAG, part.geteTag());
			// Parts are sent in the order of resp.getPartETag(), and no reordering is done.
			partETagCombo.add(partETag);
		}
		compUplReq.setPartETagCombo(partETagCombo);

		return compUplReq;
	}

	/**
	 * Generate request body for share resource as per the required attributes
	 * 
	 * @param request
	 * @param args
	 * @return JSON body for the share resource API call.
	 */

	public  String generateShareRescDetails(ResourceRequest request ,CommandLineArgs args) {
		request.setResourceId(args.resourceId );
		// Sender role is read from the property named "OWNER"; the same constant is also used
		// below as a map key.
		request.setSenderRole(PropsUtil.getValueAsString(OWNER));
		request.setParentFolderId(args.parentFolderId);
		request.setLastUpdateUser(args.username);
		request.setLastUpdateTime(System.currentTimeMillis());

		// put all the information into userInfoMap
		Map<String, Object> userInfoMap = new HashMap<>();
		userInfoMap.put(EMAIL, args.email );
		List<Map<String, Object>> userInfo = new ArrayList<>();
		userInfo.add(userInfoMap);
		
		Map<String, Object> rolesMap = new HashMap<>();
		rolesMap.put(OWNER, SHARED_USER_ROLE);
		rolesMap.put(USER_INFO, userInfo);


		// Resulting shape: [{"OWNER": "VIEWERS", "userInfo": [{"email": <email>}]}], with a single
		// recipient only.
		List<Map<String, Object>> roleDetails = new ArrayList<>();
		roleDetails.add(rolesMap);
		request.setRoleDetails(roleDetails);

		return new JSONObject(request).toString();
	}

	/**
	 * Generate request body for Fetch Resources Details as per the required attributes
	 * 
	 * @param fetchDashboard
	 * @param args
	 * @return JSON body for the fetch resource API call.
	 */
	public  String generateFetchDashboardDetails(ResourceRequest fetchDashboard, CommandLineArgs args ) {
		// -1 acts as a default value for fetch dashboard 
		args.parentFolderId = args.parentFolderId != null ? args.parentFolderId : "-1";
        // Writes the "-1" default back into args, so later readers of args.parentFolderId see it
        // too.
        fetchDashboard.setParentFolderId(args.parentFolderId);

		return new JSONObject(fetchDashboard).toString();
	}




	// download-based request body

	public  String generateDownloadRescDetails(ResourceRequest request, CommandLineArgs args) {
		// set resourceId and/or filename context, whichever is given
		if (args.resourceId != null) {
			// Resource id and file name may both be set; the file name is used only when a parent
			// folder id is also given.
			request.setResourceId(args.resourceId);
		}
		if (args.file != null && args.parentFolderId != null) {
			request.setFileName(args.file);
			request.setParentFolderId(args.parentFolderId);
		}


		// A missing version is sent as 0.
		request.setVersion((args.version != null) ? args.version : 0);
		return new JSONObject(request).toString();
	}

	public  String generateDeleteRescDetails(ResourceRequest request,CommandLineArgs args ) {
		// generate request using resource Id to delete
		request.setResourceId(args.resourceId );
		// tag for whether the resource is a folder or not
		request.setIsItFolder(args.isItFolder);

		// A missing version is sent as 0, as in download.
		request.setVersion((args.version != null) ? args.version : 0);

		return new JSONObject(request).toString();
	}
	
	public  Details generateNotificationDetails(ResourceRequest request, CommandLineArgs args) {
		Details details = new Details();
		// The action is always INSERT, whatever the request's own action is.
		details.setAction(Action.INSERT);
		details.setEmail( args.getUsername(args));
		// Filename carries the full path from the arguments, not just the file name.
		details.setFilename(args.getFilePath(args));
		details.setLocation(request.getParentFolderId());
		details.setIsFolder(args.isItFolder);
		
		return details;
	}

}
