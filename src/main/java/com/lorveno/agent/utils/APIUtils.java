package com.lorveno.agent.utils;

import java.util.Objects;
import java.util.UUID;

/**
 * Utility class to assist with JSON request/response handling 
 *
 */
public class APIUtils {

	/**
	 * Extracts eTag from PUT Response message. Format => HTTP/1.1 200 OK ETag: "a5afcb578fbfc62b62f4f236d8b585db"
	 * 
	 * @param responseBuffer PUT response message
	 * @return eTag without quotes and surrounding whitespace
	 */
	public static String extractETag(final String responseBuffer) {
		// The ETag is taken as the text after the last colon, so a header such as 'ETag: "abc123"'
		// yields abc123. A colon inside the value would cut it short.
		Objects.requireNonNull(responseBuffer, "[ PUT response must be non Null value.]");
		String[] split = responseBuffer.split(":");
		String eTag = split[split.length - 1];

		// removed unnecessary quotes
		eTag = eTag.replace("\"", "");
		// remove leading and trailing whitespaces
		eTag = eTag.trim();

		return eTag;
	}

	/**
	 * generates clientId
	 * @return unique id
	 */
	public static String uniqueID() {
		// Random (version 4) UUID; each call gives a new value.
		return UUID.randomUUID().toString();
	}

}
