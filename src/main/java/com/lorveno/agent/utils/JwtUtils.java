/*
 * Reads the kid from a token's header, and getPublicKey looks that kid up in a fetched JWKS
 * document. It then rebuilds the matching RSA public key from its modulus and exponent.
 */
package com.lorveno.agent.utils;

import com.roxstudio.utils.CUrl;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the key id of a JWT and the matching public key from the service's JWKS document.
 */
public final class JwtUtils {

	private JwtUtils() {
	}

	public static String extractKidFromToken(String token) {
		// The header is the text before the first dot. A token without a dot makes indexOf return
		// -1, and substring then throws.
		String header = token.substring(0, token.indexOf('.'));
		String json = new String(Base64.getUrlDecoder().decode(header), StandardCharsets.UTF_8);
		// optString returns null when the header has no kid.
		return new JSONObject(json).optString("kid", null);
	}

	public static PublicKey getPublicKey(String jwksUrl, String kid) {
		CUrl curl = new CUrl(jwksUrl);
		String jwks = curl.exec(StandardCharsets.UTF_8.name());
		// Any status other than 200 throws, including redirects.
		if (curl.getHttpCode() != 200) {
			throw new RuntimeException("Failed to fetch the public keys. HTTP " + curl.getHttpCode() + ".");
		}
		JSONArray keys = new JSONObject(jwks).getJSONArray("keys");
		for (int i = 0; i < keys.length(); i++) {
			JSONObject key = keys.getJSONObject(i);
			// A key without a kid reads as an empty string, and a null kid equals nothing, so
			// neither case matches.
			if (key.optString("kid").equals(kid)) {
				return toRsaKey(key.getString("n"), key.getString("e"));
			}
		}
		// Null means no key carries that kid, so callers must check the result.
		return null;
	}

	private static PublicKey toRsaKey(String n, String e) {
		try {
			// Signum 1 reads the decoded bytes as an unsigned number, so a leading high bit cannot
			// make the value negative.
			BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(n));
			BigInteger exponent = new BigInteger(1, Base64.getUrlDecoder().decode(e));
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
		} catch (Exception ex) {
			throw new RuntimeException("Invalid RSA key in JWKS.", ex);
		}
	}
}
