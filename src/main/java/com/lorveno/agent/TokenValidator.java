/*
 * Checks that an access token is signed by the key fetched for its kid from Constants.KC_CERTS_URL
 * and that its DFAA claim is enabled, and throws RuntimeException otherwise.
 */
package com.lorveno.agent;

import com.lorveno.agent.utils.JwtUtils;
import com.lorveno.props.Constants;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.security.PublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenValidator {

	private static final String DFAA = "DFAA";
	private static final String ENABLED = "enabled";
	private static final Logger log = LoggerFactory.getLogger(TokenValidator.class);

	public void validate(String jwtToken) {
		// Extract the 'kid' from the JWT token
		String kid = JwtUtils.extractKidFromToken(jwtToken);

		// A null key stops validation before the token is parsed.
		PublicKey publicKey = JwtUtils.getPublicKey(Constants.KC_CERTS_URL, kid);

		if (publicKey == null) {
			throw new RuntimeException("Unable to load public key for kid: " + kid);
		}

		validateDfaAccess(jwtToken, publicKey);

	}

	private void validateDfaAccess(String jwtToken, PublicKey publicKey) {
		// Decode and validate the token
		try {
			// Parsing verifies the signature with publicKey, and jjwt also rejects expired tokens,
			// with these errors arriving as JwtException.
			Claims claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(jwtToken).getBody();

			String dfaAccess = claims.get(DFAA, String.class);

			// Check if it exists and if it is enabled
			if (dfaAccess != null && ENABLED.equalsIgnoreCase(dfaAccess)) {
				log.info("User Authenticated.");
			} else {
				throw new RuntimeException("User does not have access to API client.");
			}

		} catch (JwtException e) {
			// Handle token validation exceptions
			throw new RuntimeException("Invalid JWT token: " + e.getMessage(), e);
		}
	}

}
