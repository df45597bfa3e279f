package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the slide server, which can't be had here. On loopback it serves Core's log-in and
 * ping and UploadUtility's transfer/Upload calls, and stores uploaded files in FOLDER/target
 * folder/path. Sessions and uploads live in memory. In its S3 mode the registration also lists one
 * presigned-style PUT URL per file, served here in place of S3.
 * Arguments: PORT FOLDER USER PASSWORD [s3]
 */
public class SlideServer implements HttpHandler {

	private final File storage;
	private final String user;
	private final String password;
	private final boolean s3;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();

	private SlideServer(File storage, String user, String password, boolean s3) {
		this.storage = storage;
		this.user = user;
		this.password = password;
		this.s3 = s3;
	}

	public static HttpServer start(int port, File storage, String user, String password, boolean s3) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new SlideServer(storage, user, password, s3));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], args.length > 4 && args[4].equals("s3"));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> query = query(exchange);
		// The upload id is the last step of /transfer/Upload/{id} and /s3/{id}.
		JSONObject upload = uploads.get(path.substring(path.lastIndexOf('/') + 1));

		if (path.equals("/core/login")) {
			if (user.equals(query.get("username")) && password.equals(query.get("password"))) {
				String sessionId = UUID.randomUUID().toString();
				sessions.add(sessionId);
				send(exchange, 200, sessionId);
			} else {
				send(exchange, 403, "{\"Message\":\"Wrong user name or password\"}");
			}
		} else if (path.startsWith("/s3/") && method.equals("PUT") && upload != null) {
			// A presigned-style URL: the upload id in it is the permission.
			store(upload, query.get("path"), body);
			send(exchange, 200, "");
		} else if (!path.equals("/core/ping") && !path.startsWith("/transfer/Upload")) {
			send(exchange, 404, "{\"Message\":\"Not found\"}");
		} else if (!sessions.contains(query.get("sessionid"))) {
			send(exchange, 403, "{\"Message\":\"Unknown session\"}");
		} else if (path.equals("/core/ping")) {
			send(exchange, 200, "true");
		} else if (path.equals("/transfer/Upload") && method.equals("POST")) {
			JSONObject model = new JSONObject(new String(body, StandardCharsets.UTF_8));
			String id = UUID.randomUUID().toString();
			uploads.put(id, model);
			JSONObject answer = new JSONObject().put("Id", id);
			if (s3) {
				JSONArray urls = new JSONArray();
				for (Object file : model.getJSONArray("files")) {
					String filePath = ((JSONObject) file).getString("path");
					urls.put("http://" + exchange.getRequestHeaders().getFirst("Host") + "/s3/" + id + "?path=" + URLEncoder.encode(filePath, StandardCharsets.UTF_8));
				}
				answer.put("Urls", urls);
			}
			send(exchange, 200, answer.toString());
		} else if (upload == null) {
			send(exchange, 404, "{\"Message\":\"Unknown upload\"}");
		} else if (method.equals("POST")) {
			// The multipart/form-data body holds one part: its headers end at the first empty line,
			// and the file's bytes end where the closing boundary begins.
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
			String text = new String(body, StandardCharsets.ISO_8859_1);
			store(upload, query.get("path"), Arrays.copyOfRange(body, text.indexOf("\r\n\r\n") + 4, text.lastIndexOf(boundary)));
			send(exchange, 200, "{\"Message\":\"Stored\"}");
		} else {
			JSONArray files = new JSONArray();
			for (Object file : upload.getJSONArray("files")) {
				String filePath = ((JSONObject) file).getString("path");
				File stored = file(upload, filePath);
				files.put(new JSONObject().put("Path", filePath).put("Complete", stored.isFile() && stored.length() == ((JSONObject) file).getLong("length")));
			}
			send(exchange, 200, new JSONObject().put("Files", files).toString());
		}
	}

	/**
	 * The query's values by lower-case name: callers send both sessionID and sessionId.
	 */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0].toLowerCase(), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private File file(JSONObject upload, String path) {
		return new File(new File(storage, upload.getString("path")), path);
	}

	private void store(JSONObject upload, String path, byte[] bytes) throws IOException {
		File target = file(upload, path);
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), bytes);
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
