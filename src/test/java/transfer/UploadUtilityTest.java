package transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.Main;

import com.pathomation.Core;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.S3Server;
import standin.SlideServer;

/**
 * Each upload call against the stand-ins in stubs/, called the way application.Main calls it.
 */
class UploadUtilityTest {

	/**
	 * Static, so one folder serves every test in the class, and files from earlier tests remain.
	 */
	@TempDir
	static File storage;
	static HttpServer server;
	static String url;

	@BeforeAll
	static void startStandIns() throws Exception {
		// Port 0 picks a free port. With false, registration answers carry no "Urls".
		server = SlideServer.start(0, storage, "admin", "secret", false);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// The fixed port must match the endpoint that S3Server's own comment names for the SDK.
		S3Server.start(39443, storage);
	}

	@AfterAll
	static void stopStandIn() {
		server.stop(0);
	}

	@BeforeEach
	void logIn() {
		logIn(url);
	}

	static void logIn(String url) {
		UploadUtility.initializeStaticValues(url, Core.connect(new String[] {url, "admin", "secret"}), "admin", "secret", "slides");
	}

	static File slide(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the content repeatable, so two slides of equal size hold
		// equal bytes.
		new Random(size).nextBytes(bytes);
		// Kept under "in/" so sources never overlap the stored paths, such as slides/a.svs.
		File file = new File(storage, "in/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	static JSONObject register(File... files) {
		UploadModel uploadModel = new UploadModel("slides");
		for (File file : files) {
			uploadModel.addFile(file.getName(), file.length());
		}
		return new JSONObject(UploadUtility.generateUploadID(uploadModel));
	}

	static void assertStored(File file, String storedPath) throws Exception {
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(storage, storedPath).toPath()));
	}

	static void restartServer() throws Exception {
		int port = server.getAddress().getPort();
		server.stop(0);
		server = SlideServer.start(port, storage, "admin", "secret", false);
	}

	static void await(BooleanSupplier condition) throws Exception {
		// Polls every 100 ms and fails once 12 seconds have passed.
		for (long end = System.currentTimeMillis() + 12000; !condition.getAsBoolean(); Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	@Test
	void registersAnUpload() {
		JSONObject answer = register();
		assertFalse(answer.getString("Id").isEmpty());
		assertFalse(answer.has("Urls"));
	}

	@Test
	void uploadsAFileToTheServerWithProgressAndSpeed() throws Exception {
		File file = slide("a.svs", 300 * 1024);
		String uploadId = register(file).getString("Id");
		FileUpload fileUpload = new FileUpload(file.getName(), file.length());
		FileUpload mainSlideFile = new FileUpload("slides", file.length());

		assertTrue(UploadUtility.uploadFilePMACore(uploadId, file, "slides", file.getName(), fileUpload, mainSlideFile));
		assertStored(file, "slides/a.svs");
		for (FileUpload upload : new FileUpload[] {fileUpload, mainSlideFile}) {
			assertEquals(1.0, upload.progress);
			// Expects the formats from Utils, for example "1.50 MB/s <-> 00:00:05".
			assertTrue(upload.speedAndRemainingTime.matches("\\S+ [KMG]?B/s <-> \\d\\d:\\d\\d:\\d\\d"), upload.speedAndRemainingTime);
		}

		// A cancelled upload lets go of the file and stops its watcher.
		Thread.currentThread().interrupt();
		// The pending interrupt is set before the call, so the upload sees itself cancelled.
		assertFalse(UploadUtility.uploadFilePMACore(uploadId, file, "slides", file.getName(), fileUpload, mainSlideFile));
		// Clears the flag so it cannot make Thread.sleep in await throw.
		Thread.interrupted();
		// Reads Linux's /proc/self/fd to check that no open descriptor still points at the slide.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
		}
		// Waits up to 12 seconds for the connection watcher thread to end, found by its method
		// name in the stack traces.
		await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.toString(stack).contains("createThreadCheckInternetConnection")));

		// An unreachable server fails the upload.
		server.stop(0);
		assertFalse(UploadUtility.uploadFilePMACore(uploadId, file, "slides", file.getName(), fileUpload, mainSlideFile));
		// Restarts the server so that the log-in in the next test's setup succeeds.
		restartServer();
	}

	@Test
	void checksWhetherTheServerHoldsAFileComplete() throws Exception {
		File stored = slide("stored.svs", 1000);
		File missing = slide("missing.svs", 1000);
		String uploadId = register(stored, missing).getString("Id");
		// Only "stored" is sent. "missing" is registered but never uploaded, and "other" is never
		// registered.
		UploadUtility.uploadFilePMACore(uploadId, stored, "slides", stored.getName(), new FileUpload("", 1000), new FileUpload("", 2000));

		assertTrue(UploadUtility.checkUploadFile(uploadId, "stored.svs"));
		assertFalse(UploadUtility.checkUploadFile(uploadId, "missing.svs"));
		assertFalse(UploadUtility.checkUploadFile(uploadId, "other.svs"));
		// The answer for an unknown upload has no "Files".
		assertFalse(UploadUtility.checkUploadFile("unknown", "stored.svs"));
	}

	@Test
	void uploadsThroughAPresignedUrl() throws Exception {
		// A second server in S3 mode, whose URLs point back at itself through the request's Host
		// header.
		HttpServer s3Server = SlideServer.start(0, storage, "admin", "secret", true);
		try {
			// The trailing slash checks that Core.connect accepts both URL forms.
			logIn("http://127.0.0.1:" + s3Server.getAddress().getPort() + "/");
			File file = slide("s3.svs", 200 * 1024);
			JSONObject answer = register(file);
			String uploadId = answer.getString("Id");

			assertTrue(UploadUtility.uploadFileS3(uploadId, file, file.getName(), answer.getJSONArray("Urls").getString(0),
					new FileUpload(file.getName(), file.length()), new FileUpload("slides", file.length())));
			assertTrue(UploadUtility.checkUploadFile(uploadId, "s3.svs"));
			assertStored(file, "slides/s3.svs");

			// An unreachable URL fails the upload.
			s3Server.stop(0);
			assertFalse(UploadUtility.uploadFileS3(uploadId, file, file.getName(), answer.getJSONArray("Urls").getString(0),
					new FileUpload(file.getName(), file.length()), new FileUpload("slides", file.length())));
		} finally {
			s3Server.stop(0);
		}
	}

	@Test
	void replacesASessionThatTheServerForgot() throws Exception {
		String sessionId = UploadUtility.getSessionId();
		// The restart drops the session, so the registration must succeed with a new session id.
		restartServer();

		assertTrue(register().has("Id"));
		assertNotEquals(sessionId, UploadUtility.getSessionId());
	}

	@Test
	void watcherTurnsRunningIntoStallingAndBack() throws Exception {
		FileUpload fileUpload = new FileUpload("a.svs", 1);
		FileUpload mainSlideFile = new FileUpload("slides", 1);
		fileUpload.executeUpdateMessage("Running...");
		mainSlideFile.executeUpdateMessage("Running...");
		server.stop(0);
		// The server is stopped first, so the watcher's first check finds it unreachable.
		Thread watcher = UploadUtility.createThreadCheckInternetConnection(fileUpload, mainSlideFile);
		try {
			await(() -> fileUpload.getMessage().equals("Stalling...") && mainSlideFile.getMessage().equals("Stalling..."));
			restartServer();
			await(() -> fileUpload.getMessage().equals("Running...") && mainSlideFile.getMessage().equals("Running..."));
		} finally {
			watcher.interrupt();
		}
	}

	@Test
	void programUploadsEveryFileAndRefusesAWrongPassword() throws Exception {
		File first = slide("first.svs", 5000);
		File second = slide("second.svs", 7000);

		// The wrong password stops the run at log-in with exit code 1, before anything is
		// registered.
		assertEquals(1, Main.run(new String[] {url, "admin", "wrong", "run", first.getPath()}));
		// The folder argument "run" becomes the storage subfolder that both files land in.
		assertEquals(0, Main.run(new String[] {url, "admin", "secret", "run", first.getPath(), second.getPath()}));
		assertStored(first, "run/first.svs");
		assertStored(second, "run/second.svs");
	}

	@Test
	void uploadsStraightToTheCloudInOneRequest() throws Exception {
		File file = slide("single.svs", 300 * 1024);
		FileUpload fileUpload = new FileUpload(file.getName(), file.length());
		FileUpload mainSlideFile = new FileUpload("slides", file.length());

		assertTrue(UploadUtility.uploadFileCloudSingle("slides/single.svs", file, fileUpload, mainSlideFile));
		assertStored(file, "slidessingle.svs");
		// The SDK hands progress events to the listener on its own thread, so the last ones may come after putObject returns.
		await(() -> fileUpload.progress == 1.0 && mainSlideFile.progress == 1.0);
	}

	@Test
	void uploadsStraightToTheCloudThroughTransferManager() throws Exception {
		// 17 MiB is above the AWS TransferManager's default 16 MB multipart threshold, so the
		// transfer is split into parts.
		File file = slide("high.svs", 17 * 1024 * 1024);

		assertTrue(UploadUtility.uploadFileCloudMultiPartHighLevel("slides/high.svs", file, new FileUpload("", file.length()), new FileUpload("", file.length())));
		assertStored(file, "slideshigh.svs");
	}

	@Test
	void uploadsStraightToTheCloudPartByPart() throws Exception {
		// 6 MiB is more than S3's 5 MiB minimum part size, so the file can span more than one
		// part.
		File file = slide("low.svs", 6 * 1024 * 1024);

		assertTrue(UploadUtility.uploadFileCloudMultiPartLowLevel("slides/low.svs", file, new FileUpload("", file.length()), new FileUpload("", file.length())));
		assertStored(file, "slideslow.svs");
	}
}
