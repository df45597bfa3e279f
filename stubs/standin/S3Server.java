/*
 * Answers requests without checking signatures or credentials, unlike S3, and multipart parts live
 * only in memory, so a restart loses uploads in progress.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Amazon S3, which can't be had here: the requests that the AWS SDK sends for a bucket
 * whose name is empty, over HTTPS on loopback with a self-signed certificate made by keytool.
 * Objects are stored in FOLDER/key; multipart parts are held in memory, and listed for the
 * TransferManager's resume check, until the upload completes.
 * Arguments: PORT FOLDER (the port is the one in com/amazonaws/partitions/override/endpoints.json)
 */
public class S3Server {

	public static HttpsServer start(int port, File storage) throws Exception {
		File keyStoreFile = File.createTempFile("s3-standin", ".p12");
		keyStoreFile.delete();
		char[] secret = "standin".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s3",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", keyStoreFile.getPath(), "-storepass", "standin").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, secret);
		}
		keyStoreFile.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, secret);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);

		Map<String, SortedMap<Integer, byte[]>> multipartUploads = new ConcurrentHashMap<>();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			try {
				handle(exchange, storage, multipartUploads);
			} catch (Exception e) {
				e.printStackTrace();
				SlideServer.send(exchange, 500, "<Error><Message>" + e + "</Message></Error>");
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	private static void handle(HttpExchange exchange, File storage, Map<String, SortedMap<Integer, byte[]>> multipartUploads) throws Exception {
		String key = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> query = SlideServer.query(exchange);
		String uploadId = query.get("uploadid");
		String partNumber = query.get("partnumber");
		byte[] body = exchange.getRequestBody().readAllBytes();
		String method = exchange.getRequestMethod();
		File object = new File(storage, key);

		// A part PUT for an unknown upload id falls through to the plain PUT and overwrites the
		// object, whereas S3 answers NoSuchUpload.
		if (method.equals("PUT") && partNumber != null && multipartUploads.containsKey(uploadId)) {
			multipartUploads.get(uploadId).put(Integer.valueOf(partNumber), body);
			sendETag(exchange, body);
		} else if (method.equals("PUT")) {
			object.getParentFile().mkdirs();
			Files.write(object.toPath(), body);
			sendETag(exchange, body);
		} else if (method.equals("POST") && query.containsKey("uploads")) {
			String id = UUID.randomUUID().toString();
			multipartUploads.put(id, new ConcurrentSkipListMap<>());
			sendXml(exchange, "<InitiateMultipartUploadResult><Bucket></Bucket><Key>" + key + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
		} else if (method.equals("POST") && multipartUploads.containsKey(uploadId)) {
			// The parts are joined in part-number order.
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			for (byte[] part : multipartUploads.remove(uploadId).values()) {
				joined.write(part);
			}
			object.getParentFile().mkdirs();
			Files.write(object.toPath(), joined.toByteArray());
			// The ETag here is the MD5 of the joined bytes, while S3 builds a multipart ETag from
			// the part digests and appends "-" and the part count.
			sendXml(exchange, "<CompleteMultipartUploadResult><Location>/" + key + "</Location><Bucket></Bucket><Key>" + key
					+ "</Key><ETag>\"" + md5(joined.toByteArray()) + "\"</ETag></CompleteMultipartUploadResult>");
		} else if (method.equals("GET") && multipartUploads.containsKey(uploadId)) {
			StringBuilder parts = new StringBuilder();
			for (Map.Entry<Integer, byte[]> part : multipartUploads.get(uploadId).entrySet()) {
				parts.append("<Part><PartNumber>" + part.getKey() + "</PartNumber><ETag>\"" + md5(part.getValue()) + "\"</ETag><Size>" + part.getValue().length + "</Size></Part>");
			}
			sendXml(exchange, "<ListPartsResult><Bucket></Bucket><Key>" + key + "</Key><UploadId>" + uploadId + "</UploadId><IsTruncated>false</IsTruncated>" + parts + "</ListPartsResult>");
		} else {
			SlideServer.send(exchange, 400, "<Error><Code>InvalidRequest</Code></Error>");
		}
	}

	private static String md5(byte[] bytes) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	private static void sendETag(HttpExchange exchange, byte[] body) throws Exception {
		exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
		SlideServer.send(exchange, 200, "");
	}

	private static void sendXml(HttpExchange exchange, String xml) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		SlideServer.send(exchange, 200, xml);
	}
}
