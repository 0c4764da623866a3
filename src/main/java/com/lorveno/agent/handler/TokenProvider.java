/*
 * Logs in with the command-line username and password by posting a form-encoded request to the
 * token route, then pulls the token out of the response text. No token is cached, so each
 * getAccessToken call makes a new request.
 */
package com.lorveno.agent.handler;

import com.lorveno.agent.CommandLineArgs;
import com.lorveno.props.Constants;
import com.roxstudio.utils.CUrl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token provider class 
 * 
 */
public final class TokenProvider {
	
	private static final Logger log = LoggerFactory.getLogger(TokenProvider.class);
	private static final int TOKEN_LOCATION_NEEDED = 3;
	private final CommandLineArgs cArgs;
	
	public TokenProvider(CommandLineArgs args) {
		this.cArgs = Objects.requireNonNull(args, "CommandLineArgs cannot be null.");
	}
	
	private Map<String, String> buildTokenHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		return headers;
	}

	/**
	 * Username and password are URL-encoded as UTF-8; the client id and grant type constants are
	 * appended as they are.
	 */
	private CUrl createTokenRequest() {
		Map<String, String> headers = buildTokenHeaders();
		CUrl curl = new CUrl();
		if (cArgs.insecure)
			curl.insecure();
		return curl.location()
				.url(Constants.FETCH_TOKEN_ROUTE)
				.headers(headers)
				.data("username=" + URLEncoder.encode(cArgs.getUsername(cArgs), StandardCharsets.UTF_8))
				.data("password=" + URLEncoder.encode(cArgs.getPassword(cArgs), StandardCharsets.UTF_8))
				.data("client_id=" + Constants.CLIENT_ID)
				.data("grant_type=" + Constants.GRANT_TYPE);
	}

	/**
	 * Splits on double quotes and takes the fourth piece, so the token must be the first quoted
	 * value after the first key; for {"access_token":"abc","x":1} the pieces are {, access_token,
	 * :, abc, and so on, and index 3 gives abc.
	 */
	private String extractToken(String response) {
	    Objects.requireNonNull(response, "Token response must not be null.");
	    String[] parts = response.split("\"");
	    if (parts.length <= TOKEN_LOCATION_NEEDED) {
	        throw new RuntimeException("Token extraction failed: unexpected response format.");
	    }
	    return parts[TOKEN_LOCATION_NEEDED];
	}
	
	
	/*
	 * Getting access Token.
	 */
	public String getAccessToken() {
		CUrl tokenRequest = createTokenRequest();
        byte[] responseBytes = tokenRequest.exec();
        int httpCode = tokenRequest.getHttpCode();

        // Any status but 200 throws before the body is read, so a failed login never reaches
        // extractToken.
        if (httpCode != 200) {
            log.error("User authentication failed with HTTP code: {}", httpCode);
            log.info("Check if the username and password are correct.");
            throw new RuntimeException("User authentication failed. HTTP " + httpCode + ".");
        }

        String response = new String(responseBytes, StandardCharsets.UTF_8);
        String token = extractToken(response);

        log.trace("Access token successfully retrieved.");
        return token;
	}
}
