/*
 * Backend replacement (stand-in for the app's PHP server, which can't be had): a small HTTP server on
 * 127.0.0.1:80 (system property stub.ip picks another loopback address) that answers the .php calls the
 * app makes, doing the work from its own state and the request. Fixed content comes from stubs/data.json.
 * The areas register their endpoints with on(): PortalApi, AccountApi, MeApi, SchoolApi, ChatApi, ConsultApi.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PortalServer {
	/** Host name the gate hands out as the base of every other call (stubs/hosts maps it here). */
	public static final String BASE = "http://app.example/";

	public interface Endpoint {
		/** Returns a JSONObject (sent as JSON), a String (sent as HTML) or a byte[] (sent as is). */
		Object handle(Req r) throws Exception;
	}

	/** One request: query and form fields in params, multipart file parts in files. */
	public static class Req {
		public final String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public final Map<String, String> fileNames = new HashMap<String, String>();

		Req(String path) {
			this.path = path;
		}

		public String p(String name) {
			return p(name, "");
		}

		public String p(String name, String def) {
			String v = params.get(name);
			return v == null ? def : v;
		}

		public int i(String name, int def) {
			try {
				return Integer.parseInt(p(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	static final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	static final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	static final Map<String, Integer> counters = new HashMap<String, Integer>();
	/** Users by id: each a JSONObject of the fields login.php hands out, plus mobile, password and token. */
	public static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	public static JSONObject data;
	static HttpServer server;

	public static void on(String path, Endpoint e) {
		endpoints.put(path, e);
	}

	/** Starts the server once per JVM (a second call, or a second class loader, finds it running). */
	public static synchronized void start() throws Exception {
		if (System.getProperty("stubserver.running") != null) {
			return;
		}
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/data.json"))),
				StandardCharsets.UTF_8));
		PortalApi.register();
		AccountApi.register();
		MeApi.register();
		SchoolApi.register();
		ChatApi.register();
		ConsultApi.register();
		server = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 80), 0);
		server.createContext("/", PortalServer::serve);
		server.start();
		System.setProperty("stubserver.running", "1");
	}

	public static synchronized String nextId(String kind) {
		Integer n = counters.get(kind);
		n = n == null ? 1 : n + 1;
		counters.put(kind, n);
		return String.valueOf(n);
	}

	public static JSONObject ok() {
		return status("1");
	}

	public static JSONObject status(String s) {
		try {
			return new JSONObject().put("status", s);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user a request speaks for, or null when user and token don't match (the caller answers status -3). */
	public static JSONObject auth(Req r) {
		JSONObject u = users.get(r.p("user"));
		return u != null && u.optString("token").equals(r.p("token")) && !r.p("token").isEmpty() ? u : null;
	}

	/** Keeps an uploaded file and returns the URL it is served back at. */
	public static synchronized String saveUpload(String name, byte[] bytes) {
		String key = nextId("upload") + "_" + name.replaceAll("[^A-Za-z0-9._-]", "");
		uploads.put(key, bytes);
		return BASE + "upload/" + key;
	}

	static void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getRawPath();
			Req r = new Req(path);
			parseForm(ex.getRequestURI().getRawQuery(), r);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", ""), r);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.ISO_8859_1), r);
			}
			Object out;
			String mime = "application/json; charset=utf-8";
			if (path.startsWith("/upload/") && uploads.containsKey(path.substring(8))) {
				out = uploads.get(path.substring(8));
				mime = path.endsWith(".amr") ? "audio/amr" : "image/jpeg";
			} else {
				Endpoint e = endpoints.get(path.substring(1));
				if (e == null) {
					send(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
					return;
				}
				synchronized (PortalServer.class) {
					out = e.handle(r);
				}
				if (out instanceof String) {
					mime = "text/html; charset=utf-8";
				}
			}
			byte[] b = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
			send(ex, 200, mime, b);
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		}
	}

	static void send(HttpExchange ex, int code, String mime, byte[] b) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", mime);
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bo.write(buf, 0, n);
		}
		return bo.toByteArray();
	}

	/** Query strings may hold raw UTF-8 (some callers don't encode their text), so the bytes are read back as UTF-8. */
	static void parseForm(String raw, Req r) throws Exception {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			r.params.put(decode(k), decode(v));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void parseMultipart(byte[] body, String boundary, Req r) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = part.substring(0, head);
			String content = part.substring(head + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!n.find()) {
				continue;
			}
			java.util.regex.Matcher f = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (f.find()) {
				r.files.put(n.group(1), bytes);
				r.fileNames.put(n.group(1), f.group(1));
			} else {
				r.params.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}
}
