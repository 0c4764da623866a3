/*
 * Stand-in for the cloud storage service and its sign-in, for runs and tests on this machine.
 * It is not the real service: it keeps accounts (stubs/accounts.csv), resources and uploads in memory,
 * signs its own RS256 tokens, and starts GreenMail for the result mails (SMTP, and IMAP to read them).
 * Its address and the mail account come from stubs/application.properties.
 */
package com.lorveno.stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lorveno.props.PropsUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

	private static final String REALM = "/auth/realms/DATAFRUGAL/protocol/openid-connect";
	private static final String API = "/ext/api/v1";
	private static final String CLIENT_ID = "auth-client-agent";
	private static final String ROOT = "-1";
	private static final long PART_SIZE = 4718592000L;
	private static final String KID = "stand-in-key";
	private static final int IMAP_PORT = 3143;

	/** A file or folder; a file holds its versions, oldest first. */
	public static class Resource {
		public final String id;
		public final String name;
		public final String parent;
		public final boolean folder;
		public final String description;
		public final String contentType;
		public final List<byte[]> versions = new CopyOnWriteArrayList<>();
		public final Map<String, String> shares = new ConcurrentHashMap<>();

		Resource(String id, String name, String parent, boolean folder, String description, String contentType) {
			this.id = id;
			this.name = name;
			this.parent = parent;
			this.folder = folder;
			this.description = description;
			this.contentType = contentType;
		}
	}

	private static class Upload {
		JSONObject request;
		String parent;
		byte[][] parts;
		String[] eTags;
	}

	public final Map<String, Resource> resources = new ConcurrentHashMap<>();
	public final GreenMail mail;
	private final Map<String, String[]> accounts = new HashMap<>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	private final Map<String, byte[]> downloads = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger(100);
	private final KeyPair keys;
	private final HttpServer server;

	public StandInServer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		mail = new GreenMail(new ServerSetup[] {
				new ServerSetup(Integer.parseInt(PropsUtil.getValueAsString("mail.smtp.port")), null, "smtp"),
				new ServerSetup(IMAP_PORT, null, "imap") });
		mail.setUser(PropsUtil.getValueAsString("mail.smtp.sender"), PropsUtil.getValueAsString("mail.smtp.username"),
				PropsUtil.getValueAsString("mail.smtp.password"));
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				StandInServer.class.getResourceAsStream("/accounts.csv"), StandardCharsets.UTF_8))) {
			in.lines().skip(1).map(line -> line.split(",")).forEach(a -> {
				accounts.put(a[0], a);
				mail.setUser(a[0], a[0], a[1]);
			});
		}
		URI base = URI.create(PropsUtil.getValueAsString("service.url"));
		server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		server.createContext("/", this::handle);
	}

	public StandInServer start() {
		mail.start();
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		mail.stop();
	}

	public static void main(String[] args) throws Exception {
		new StandInServer().start();
		System.out.println("Stand-in listening on " + PropsUtil.getValueAsString("service.url") + ", SMTP on "
				+ PropsUtil.getValueAsString("mail.smtp.port") + ", IMAP on " + IMAP_PORT);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String route = ex.getRequestMethod() + " " + path;
			byte[] body = ex.getRequestBody().readAllBytes();
			if (route.equals("POST " + REALM + "/token")) {
				signIn(ex, new String(body, StandardCharsets.UTF_8));
			} else if (route.equals("GET " + REALM + "/certs")) {
				RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
				JSONObject key = new JSONObject().put("kid", KID).put("kty", "RSA").put("alg", "RS256")
						.put("n", base64(pub.getModulus())).put("e", base64(pub.getPublicExponent()));
				send(ex, 200, new JSONObject().put("keys", new JSONArray().put(key)));
			} else if (route.startsWith("PUT /parts/")) {
				storePart(ex, path.split("/"), body);
			} else if (route.startsWith("GET /downloads/") && downloads.containsKey(path.substring(11))) {
				reply(ex, 200, downloads.get(path.substring(11)));
			} else if (!path.startsWith(API + "/")) {
				reply(ex, 404, new byte[0]);
			} else if (!signedIn(ex)) {
				reply(ex, 401, new byte[0]);
			} else {
				JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
				send(ex, 200, api(ex.getRequestMethod() + " " + path.substring(API.length()), req, ex));
			}
		} catch (Exception e) {
			reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject api(String route, JSONObject req, HttpExchange ex) throws Exception {
		switch (route) {
		case "PUT /resource":
			return req.optBoolean("isItFolder") ? createFolder(req) : openUpload(req, ex);
		case "PUT /resource/completion":
			return completeUpload(req);
		case "POST /resources/dashboard":
			return dashboard(req);
		case "POST /resource/downloadEndpoint":
			return downloadEndpoint(req, ex);
		case "DELETE /resource":
			return delete(req);
		case "PUT /resource/shares":
			return share(req);
		default:
			return footer(1, "[ Unknown request. ]");
		}
	}

	private void signIn(HttpExchange ex, String form) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String[] account = accounts.get(fields.get("username"));
		if (account == null || !account[1].equals(fields.get("password")) || !CLIENT_ID.equals(fields.get("client_id"))
				|| !"password".equals(fields.get("grant_type"))) {
			send(ex, 401, new JSONObject().put("error", "invalid_grant"));
			return;
		}
		var token = Jwts.builder().setHeaderParam("kid", KID).setSubject(account[0])
				.setExpiration(new Date(System.currentTimeMillis() + 300_000));
		if ("yes".equals(account[2])) {
			token.claim("DFAA", "enabled");
		}
		String jwt = token.signWith(keys.getPrivate(), SignatureAlgorithm.RS256).compact();
		reply(ex, 200, ("{\"access_token\":\"" + jwt + "\",\"expires_in\":300,\"token_type\":\"Bearer\"}\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	private boolean signedIn(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) {
			return false;
		}
		try {
			Jwts.parserBuilder().setSigningKey(keys.getPublic()).build().parseClaimsJws(auth.substring(7));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private JSONObject createFolder(JSONObject req) {
		String parent = folderOf(req);
		if (parent == null) {
			return footer(1, "[ Invalid Details. ]");
		}
		Resource folder = add(req.getString("fileName"), parent, true, req);
		return footer(0, "Folder created.").put("resourceId", folder.id);
	}

	private JSONObject openUpload(JSONObject req, HttpExchange ex) {
		String parent = folderOf(req);
		if (parent == null) {
			return footer(1, "[ Invalid Details. ]");
		}
		Upload upload = new Upload();
		upload.request = req;
		upload.parent = parent;
		int count = (int) Math.ceil((double) req.getLong("contentLength") / PART_SIZE);
		upload.parts = new byte[count][];
		upload.eTags = new String[count];
		String requestId = UUID.randomUUID().toString();
		uploads.put(requestId, upload);
		JSONArray endpoints = new JSONArray();
		for (int part = 1; part <= count; part++) {
			endpoints.put(new JSONObject().put("endpoint", base(ex) + "/parts/" + requestId + "/" + part));
		}
		return footer(0, "Upload opened.").put("header", new JSONObject().put("requestId", requestId))
				.put("endpointList", endpoints);
	}

	private void storePart(HttpExchange ex, String[] path, byte[] body) throws Exception {
		Upload upload = path.length == 4 ? uploads.get(path[2]) : null;
		int part = upload == null ? 0 : Integer.parseInt(path[3]);
		if (part < 1 || part > upload.parts.length) {
			reply(ex, 404, new byte[0]);
			return;
		}
		upload.parts[part - 1] = body;
		upload.eTags[part - 1] = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
		ex.getResponseHeaders().add("ETag", "\"" + upload.eTags[part - 1] + "\"");
		reply(ex, 200, new byte[0]);
	}

	private JSONObject completeUpload(JSONObject req) {
		Upload upload = uploads.get(req.optString("dfReqId"));
		if (upload == null) {
			return footer(1, "[ Invalid Details. ]");
		}
		JSONArray combo = req.getJSONArray("partETagCombo");
		for (int i = 0; i < combo.length(); i++) {
			JSONObject part = combo.getJSONObject(i);
			int number = part.getInt("partNumber");
			if (number < 1 || number > upload.eTags.length || !part.getString("eTag").equals(upload.eTags[number - 1])) {
				return footer(1, "[ ETag mismatch. ]");
			}
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : upload.parts) {
			if (part == null) {
				return footer(1, "[ Part missing. ]");
			}
			content.writeBytes(part);
		}
		uploads.remove(req.getString("dfReqId"));
		JSONObject opened = upload.request;
		String name = opened.getString("fileName");
		Resource file = "replace_existing".equals(opened.optString("versionFlag")) ? resources.values().stream()
				.filter(r -> !r.folder && r.name.equals(name) && r.parent.equals(upload.parent)).findFirst()
				.orElse(null) : null;
		if (file == null) {
			file = add(name, upload.parent, false, opened);
		}
		file.versions.add(content.toByteArray());
		return footer(0, "File uploaded.").put("resourceId", file.id).put("version", file.versions.size());
	}

	private JSONObject dashboard(JSONObject req) {
		String parent = folderOf(req);
		if (parent == null) {
			return footer(1, "[ Invalid Details. ]");
		}
		JSONArray list = new JSONArray();
		resources.values().stream().filter(r -> r.parent.equals(parent)).forEach(r -> {
			JSONArray shared = new JSONArray();
			r.shares.forEach((email, role) -> shared.put(new JSONObject().put("email", email).put("role", role)));
			list.put(new JSONObject().put("resourceId", r.id).put("name", r.name).put("isItFolder", r.folder)
					.put("size", r.folder ? 0 : r.versions.get(r.versions.size() - 1).length)
					.put("description", r.description).put("versions", r.versions.size()).put("sharedWith", shared));
		});
		return footer(0, "Success.").put("parentFolderId", parent).put("resources", list);
	}

	private JSONObject downloadEndpoint(JSONObject req, HttpExchange ex) {
		Resource file = req.has("resourceId") ? resources.get(req.getString("resourceId"))
				: resources.values().stream().filter(r -> r.name.equals(req.optString("fileName"))
						&& r.parent.equals(folderOf(req))).findFirst().orElse(null);
		int version = req.optInt("version");
		if (file == null || file.folder || version < 0 || version > file.versions.size()) {
			return footer(1, "[ Invalid Details. ]");
		}
		String token = UUID.randomUUID().toString();
		downloads.put(token, file.versions.get((version == 0 ? file.versions.size() : version) - 1));
		return footer(0, "Success.").put("filename", file.name)
				.put("endpoint", new JSONObject().put("endpoint", base(ex) + "/downloads/" + token));
	}

	private JSONObject delete(JSONObject req) {
		Resource gone = resources.remove(req.optString("resourceId"));
		if (gone == null) {
			return footer(1, "[ Invalid Details. ]");
		}
		List<String> folders = new ArrayList<>(List.of(gone.id));
		for (int i = 0; i < folders.size(); i++) {
			String folder = folders.get(i);
			resources.values().removeIf(r -> r.parent.equals(folder) && folders.add(r.id));
		}
		return footer(0, "Resource deleted.");
	}

	private JSONObject share(JSONObject req) {
		Resource resource = resources.get(req.optString("resourceId"));
		if (resource == null) {
			return footer(1, "[ Invalid Details. ]");
		}
		JSONArray roles = req.getJSONArray("roleDetails");
		for (int i = 0; i < roles.length(); i++) {
			JSONObject grant = roles.getJSONObject(i);
			String role = grant.optString(req.optString("senderRole"));
			JSONArray users = grant.getJSONArray("userInfo");
			for (int j = 0; j < users.length(); j++) {
				resource.shares.put(users.getJSONObject(j).getString("email"), role);
			}
		}
		return footer(0, "Resource shared.");
	}

	private Resource add(String name, String parent, boolean folder, JSONObject req) {
		Resource r = new Resource(String.valueOf(nextId.getAndIncrement()), name, parent, folder,
				req.optString("description", null), req.optString("contentType", null));
		resources.put(r.id, r);
		return r;
	}

	/** The folder a request names: the root for -1 or none, null for an id that is no folder. */
	private String folderOf(JSONObject req) {
		String id = req.optString("parentFolderId", ROOT);
		Resource folder = resources.get(id);
		return id.isEmpty() || id.equals(ROOT) ? ROOT : folder != null && folder.folder ? id : null;
	}

	private static JSONObject footer(int code, String msg) {
		return new JSONObject().put("footer", new JSONObject().put("code", code).put("msg", msg));
	}

	private static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	private static String base64(BigInteger value) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray());
	}

	private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "application/json");
		reply(ex, status, (body + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
