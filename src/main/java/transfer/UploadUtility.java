/*
 * Uploads a file to a remote server or to an S3 bucket and reports its progress. There are three
 * routes: a multipart form POST to the server's transfer endpoint, a raw PUT to a caller-supplied
 * URL, or the AWS SDK (a single put, a TransferManager upload or a part-by-part multipart upload).
 * The static server, session and credential fields are set through initializeStaticValues or the
 * setters, and every server request first pings the session and reconnects if it has lapsed. For
 * the server routes the caller gets an id from generateUploadID, passes it to uploadFilePMACore or
 * uploadFileS3, and those finish by confirming completion through checkUploadFile. During each
 * upload, except the part-by-part one, a daemon watcher thread switches both FileUpload status
 * messages between "Running..." and "Stalling..." and is interrupted when the upload ends.
 */
package transfer;

import application.Main;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.google.gson.Gson;
import com.pathomation.Core;
import com.pathomation.PMA;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import utilities.Utils;

/**
 * Holds only static members and state, so every caller in the process shares one session, one
 * server address and one watcher thread.
 */
public class UploadUtility {

	/**
	 * Replaced with the result of Core.connect whenever Core.ping reports the session is no longer
	 * active, so later calls reuse the refreshed id.
	 */
	private static String sessionId;
	private static String server;
	private static String userName;
	private static String password;
	private static String folder;

	/**
	 * The same token is used in the Content-Type header and in the part delimiters written to the
	 * body, so the two must stay identical.
	 */
	private static final String boundary = "*****";
	private static final String crlf = "\r\n";
	private static final String twoHyphens = "--";
	/**
	 * The size of each file read and the chunk length for chunked streaming, so progress is
	 * reported at most every 4096 bytes.
	 */
	private static final int BUFFER_SIZE = 4096;

	/*CLOUD*/

	// This is mandatory - It is a sample minimum size of a chunk
	private static final int BUFFER_SIZE_CLOUD = 5242880;
	/**
	 * Each SDK-based upload method builds a new client from the region and keys below and writes
	 * to this bucket.
	 */
	public static final String bucketName = "";
	private static final String clientRegion = "";
	private static final String ACCESS_KEY = "";
	private static final String PRIVATE_KEY = "";

	/**
	 * Points to the watcher started by the most recent upload. The upload methods interrupt it and
	 * set it back to null when they finish or fail.
	 */
	public static Thread threadCheckInternetConnectivity = null;
	/**
	 * Holds the TransferManager handle of the latest high-level multipart upload until the next
	 * such upload replaces it.
	 */
	public static Upload uploadMultiPart = null;

	/**
	 * Serializes the model to JSON with Gson, POSTs it to transfer/Upload with the session id in
	 * the query, and returns the raw response text. Any exception is printed and logged, and null
	 * is returned.
	 */
	public static String generateUploadID(UploadModel uploadModel) {

		Gson g = new Gson();
		String str = g.toJson(uploadModel);

		try {
			// Core.ping runs once here for this console line and again on the next line for the
			// reconnect decision.
			System.out.println(!Core.ping(sessionId) + "!pathomation.Core.ping(sessionId)*******************");
			boolean activeSession = Core.ping(sessionId);
			if (!activeSession) {
				String[] credentials = {server, userName, password};
				sessionId = Core.connect(credentials);
			}

			String server = UploadUtility.server;
			if (!server.endsWith("/")) {
				server += "/";
			}
			String endPoint = server + "transfer/Upload?sessionID=" + sessionId;

			URL url = new URL(endPoint);
			HttpURLConnection conn = null;
			// Uses the HTTPS connection type when the endpoint is https; both branches end up as
			// the same HttpURLConnection variable.
			if (endPoint.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// The length is counted over the UTF-8 bytes, which are exactly the bytes written
			// below, so multi-byte characters do not make the header disagree with the body.
			conn.setRequestProperty("Content-Length", String.valueOf(str.getBytes("UTF-8").length));
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(str.getBytes("UTF-8"));
			os.close();
			System.out.println();
			StringBuffer response = PMA.getJSONAsStringBuffer(conn);

			return response.toString();
		} catch (Exception e) {
			e.printStackTrace();
			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}
		}

		return null;
	}

	/**
	 * Streams the file as one multipart/form-data part to transfer/Upload/{uploadId} with the path
	 * in the query, and updates both progress objects after every read. When the body is sent,
	 * completion is decided by checkUploadFile rather than by the HTTP status. Interruption of the
	 * calling thread or any exception yields false; only the close call inside the catch can still
	 * throw.
	 */
	public static boolean uploadFilePMACore(String uploadId, File uploadFile, String folderName, String path,
											FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {
		DataOutputStream dos = null;
		FileInputStream fis = null;
		HttpURLConnection conn = null;

		int bRead = -1;
		/*LONG*/
		long totalBytesRead = 0;
		// The byte count at the start of the current speed cycle; at the end of the cycle it is
		// turned into the bytes sent during that cycle.
		long bytesReadForSpeedCalculationCycle = 0;
		long totalSize = uploadFile.length();
		long current = 0;
		long currentUpdated = 0;
		/*DOUBLE*/
		double percent = 0;
		double speed = 0;
		/*INT*/
		int cursor = 0;
		// Stays 0 until the first cycle ends, so the first speed estimate is always shown
		// regardless of how long the cycle took.
		int ctr = 0;
		// The number of reads per speed cycle. It starts at 32 reads (128 KiB) and is doubled or
		// halved below depending on how long each cycle takes.
		int readsPerCycle = 32;

		try {
			boolean activeSession = Core.ping(sessionId);
			if (!activeSession) {
				String[] credentials = {server, userName, password};
				sessionId = Core.connect(credentials);
			}

			String server = UploadUtility.server;
			if (!server.endsWith("/")) {
				server += "/";
			}

			// The path is passed through PMA.pmaQ before it goes into the query string, and the
			// upload id becomes a path segment.
			String endPoint = server + "transfer/Upload/" + uploadId + "?sessionId=" + sessionId + "&path=" + PMA.pmaQ(path);
			URL url = new URL(endPoint);

			if (endPoint.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// A timeout of zero means wait indefinitely, so slow, large uploads are not cut off by
			// connect or read timeouts.
			conn.setConnectTimeout(0);
			conn.setReadTimeout(0);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// With chunked streaming the body is sent as it is written instead of being buffered
			// in memory, and no Content-Length is needed for a body of unknown total size.
			conn.setChunkedStreamingMode(BUFFER_SIZE);
			conn.connect();

			// Started after connect so the watcher covers only the time the body is being sent.
			threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);

			dos = new DataOutputStream(conn.getOutputStream());
			// Writes the part header. Spaces in the encoded file name become %20 instead of "+",
			// so "my slide.svs" is sent as "my%20slide.svs". The empty line written after it ends
			// the headers.
			dos.writeBytes(twoHyphens + boundary + crlf);
			dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""
					+ URLEncoder.encode(uploadFile.getName(), "UTF-8").replace("+", "%20") + "\"" + crlf);

			dos.writeBytes(crlf);
			fis = new FileInputStream(uploadFile);
			byte[] buffer = new byte[BUFFER_SIZE];

			while ((bRead = fis.read(buffer)) != -1) {
				// Interrupting the calling thread cancels the upload: the watcher stops, the file
				// and the connection are closed, and the read loop returns false.
				if (Thread.currentThread().isInterrupted()) {
					threadCheckInternetConnectivity.interrupt();
					threadCheckInternetConnectivity = null;
					fis.close();
					conn.disconnect();
					return false;
				} else {
					// At the start of each cycle, record the time and the bytes sent so far, which
					// serve as the baseline for the speed.
					if (cursor == 0) {
						current = System.currentTimeMillis();
						bytesReadForSpeedCalculationCycle = totalBytesRead;
					}

					dos.write(buffer, 0, bRead);
					totalBytesRead += bRead;
					// The slide total accumulates across every file sent with the same
					// mainSlideFile, so its progress is bytes from all files over
					// getTotalFilesSize.
					mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + bRead);

					// A fraction from 0 to 1. For example, 8192 of 16384 bytes gives 0.5.
					percent = (double) (totalBytesRead) / totalSize;
					fileUpload.setCalculatedProgress(percent);
					fileUpload.executeUpdateProgress();
					mainSlideFile.setCalculatedProgress((double) (mainSlideFile.getTotalBytesReadForWholeUpload()) / mainSlideFile.getTotalFilesSize());
					mainSlideFile.executeUpdateProgress();

					if (++cursor == readsPerCycle) {

						currentUpdated = System.currentTimeMillis();
						bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
						// Speed is in bytes per millisecond. For example, 32 reads of 4096 bytes
						// (131072 bytes) in 250 ms gives 524.288. The remaining time divides the
						// bytes left by speed*1000 (bytes per second), so 10485760 bytes left
						// gives 20 seconds.
						speed = (double) bytesReadForSpeedCalculationCycle / (currentUpdated - current);

						fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((totalSize - totalBytesRead) / (speed * 1000))));
						// The text is always stored, but the display is refreshed only for the
						// first cycle or for cycles longer than 500 ms, which limits UI updates
						// during fast transfers.
						if ((currentUpdated - current) > 500 || ctr == 0) {
							fileUpload.executeUpdateUploadSpeedAndRemainingTime();
						}

						mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((mainSlideFile.getTotalFilesSize() - mainSlideFile.getTotalBytesReadForWholeUpload()) / (speed * 1000))));
						if ((currentUpdated - current) > 500 || ctr == 0) {
							mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();
						}

						cursor = 0;
						ctr = 1;

						// Adapt how often the speed is recalculated to the measured cycle duration
						if ((currentUpdated - current) < 500) {
							readsPerCycle += readsPerCycle;
						}
						if((currentUpdated - current) > 1500 && readsPerCycle > 2) {
							readsPerCycle = readsPerCycle>>1;
						}
					}

					System.out.println(path + " " + totalBytesRead);
				}
			}

			// The watcher is stopped before the body is closed, so it cannot report a stall after
			// the bytes are sent.
			threadCheckInternetConnectivity.interrupt();
			threadCheckInternetConnectivity = null;

			// The closing delimiter ends with an extra "--", which marks the end of the multipart
			// body.
			dos.flush();
			dos.writeBytes(crlf);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
			dos.flush();
			dos.close();
			fis.close();

			// Reading the response code makes the request complete. The code itself is ignored
			// because completion is confirmed by checkUploadFile.
			conn.getResponseCode();

			return checkUploadFile(uploadId, path);
			
		} catch (Exception e) {
			e.printStackTrace();

			// The watcher is still null if the failure happened before it was started.
			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}

			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}

			// This close can throw, and it is the only call outside the inner try, which is why
			// the method declares Exception.
			if (fis != null) {
				fis.close();
			}
			// The connection may be gone or never opened; the upload has failed either way.
			try {
				// The body is still ended and the response read so that the exchange finishes.
				// Errors here are ignored because the upload is already reported as failed.
				if (dos != null) {
					dos.flush();
					dos.writeBytes(crlf);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
					dos.flush();
					dos.close();
				}
				if (conn != null) {
					conn.getResponseCode();
				}
			} catch (IOException closing) {
				// The error that failed the upload is already printed and logged above.
			}

			return false;
		}
	}

	/**
	 * GETs the upload's status, looks through its "Files" array for the first entry whose "Path"
	 * equals path exactly, and returns that entry's "Complete" flag. The result is false when no
	 * entry matches, when the response is not a JSON object, or when any exception occurs.
	 */
	public static boolean checkUploadFile(String uploadId, String path) {
		try {
			boolean activeSession = Core.ping(sessionId);
			if (!activeSession) {
				String[] credentials = {server, userName, password};
				sessionId = Core.connect(credentials);
			}

			String server = UploadUtility.server;
			if (!server.endsWith("/")) {
				server += "/";
			}
			String endPoint = server + "transfer/Upload/" + uploadId + "?sessionID=" + sessionId;

			URL url = new URL(endPoint);
			HttpURLConnection conn = null;
			if (endPoint.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");

			StringBuffer response = PMA.getJSONAsStringBuffer(conn);
			if (PMA.isJSONObject(response.toString())) {

				JSONObject jsonObjectResponse = PMA.getJSONObjectResponse(response.toString());
				// If "Files" is absent, optJSONArray yields null, the length call below throws,
				// and the catch turns that into false.
				JSONArray jarray = jsonObjectResponse.optJSONArray("Files");

				for (int i = 0; i < jarray.length(); i++) {
					JSONObject jsonObject = jarray.getJSONObject(i);

					if (jsonObject.optString("Path").equals(path)) {
						return jsonObject.optBoolean("Complete");
					}
				}

				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}
		}

		return false;
	}

	/**
	 * Sends the file's raw bytes, with no multipart wrapper, as a PUT to the caller-supplied URL,
	 * using the same per-read progress and speed cycle as uploadFilePMACore. Completion is then
	 * confirmed with the server through checkUploadFile using uploadId and path.
	 */
	public static boolean uploadFileS3(String uploadId, File uploadFile, String path, String s3Url, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {
		DataOutputStream dos = null;
		FileInputStream fis = null;
		HttpURLConnection conn = null;

		int bRead = -1;
		/*LONG*/
		long totalBytesRead = 0;
		long bytesReadForSpeedCalculationCycle = 0;
		long totalSize = uploadFile.length();
		long current = 0;
		long currentUpdated = 0;
		/*DOUBLE*/
		double percent = 0;
		double speed = 0;
		/*INT*/
		int cursor = 0;
		int ctr = 0;
		int readsPerCycle = 32;

		try {

			URL url = new URL(s3Url);
			if (s3Url.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setRequestMethod("PUT");
			conn.setConnectTimeout(0);
			conn.setReadTimeout(0);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Cache-Control", "no-cache");
			// Fixed-length streaming commits to exactly the file length measured here, so the
			// bytes written must add up to it for the request to complete.
			conn.setRequestProperty("Content-Length", String.valueOf(uploadFile.length()));
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(uploadFile.length());
			conn.connect();

			threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);

			dos = new DataOutputStream(conn.getOutputStream());
			fis = new FileInputStream(uploadFile);
			byte[] buffer = new byte[BUFFER_SIZE];

			// This read loop matches the one in uploadFilePMACore: interrupting the calling thread
			// returns false, and each cycle adapts readsPerCycle.
			while ((bRead = fis.read(buffer)) != -1) {
				if (Thread.currentThread().isInterrupted()) {
					threadCheckInternetConnectivity.interrupt();
					threadCheckInternetConnectivity = null;
					fis.close();
					conn.disconnect();
					return false;
				} else {
					if (cursor == 0) {
						current = System.currentTimeMillis();
						bytesReadForSpeedCalculationCycle = totalBytesRead;
					}

					dos.write(buffer, 0, bRead);
					totalBytesRead += bRead;
					mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + bRead);

					percent = (double) (totalBytesRead) / totalSize;
					fileUpload.setCalculatedProgress(percent);
					fileUpload.executeUpdateProgress();
					mainSlideFile.setCalculatedProgress((double) (mainSlideFile.getTotalBytesReadForWholeUpload()) / mainSlideFile.getTotalFilesSize());
					mainSlideFile.executeUpdateProgress();

					if (++cursor == readsPerCycle) {

						currentUpdated = System.currentTimeMillis();
						bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
						speed = (double) bytesReadForSpeedCalculationCycle / (currentUpdated - current);

						fileUpload.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((totalSize - totalBytesRead) / (speed * 1000))));
						if ((currentUpdated - current) > 500 || ctr == 0) {
							fileUpload.executeUpdateUploadSpeedAndRemainingTime();
						}

						mainSlideFile.setUploadSpeedAndRemainingTime(Utils.getSpeedFormat(speed) + " <-> " + Utils.timeConversion((int) ((mainSlideFile.getTotalFilesSize() - mainSlideFile.getTotalBytesReadForWholeUpload()) / (speed * 1000))));
						if ((currentUpdated - current) > 500 || ctr == 0) {
							mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();
						}

						cursor = 0;
						ctr = 1;

						// Adapt how often the speed is recalculated to the measured cycle duration
						if ((currentUpdated - current) < 500) {
							readsPerCycle += readsPerCycle;
						}
						if((currentUpdated - current) > 1500 && readsPerCycle > 2) {
							readsPerCycle = readsPerCycle>>1;
						}
					}

					System.out.println(path + " " + totalBytesRead);
				}
			}

			threadCheckInternetConnectivity.interrupt();
			threadCheckInternetConnectivity = null;

			dos.flush();
			dos.close();
			fis.close();

			// Reading the response message finishes the PUT before the connection is released; the
			// status text is not used.
			conn.getResponseMessage();
			conn.disconnect();

			return checkUploadFile(uploadId, path);
		} catch (Exception e) {
			e.printStackTrace();

			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}

			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}

			if (fis != null) {
				fis.close();
			}
			// The connection may be gone or never opened; the upload has failed either way.
			try {
				// Only flushing and closing are needed here, because a raw body has no closing
				// delimiter.
				if (dos != null) {
					dos.flush();
					dos.close();
				}
				if (conn != null) {
					conn.getResponseCode();
				}
			} catch (IOException closing) {
				// The error that failed the upload is already printed and logged above.
			}

			return false;
		}
	}

	/**
	 * Uploads the file with a single SDK putObject call, which blocks until the call returns. The
	 * object key is the path with every slash removed, so "a/b/c.svs" becomes "abc.svs". Returns
	 * true on success, or false after logging an AmazonServiceException or SdkClientException.
	 */
	public static boolean uploadFileCloudSingle(String path, File uploadFile, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {
		String keyName = path.replace("/", "");
		long totalSize = uploadFile.length();

		/*CLOUD*/

		ProgressObject progressObject = new ProgressObject();

		try {
			BasicAWSCredentials awsCredentials = new BasicAWSCredentials(ACCESS_KEY, PRIVATE_KEY);
			AmazonS3 s3Client = AmazonS3ClientBuilder.standard().withRegion(clientRegion).withCredentials(new AWSStaticCredentialsProvider(awsCredentials)).build();
			PutObjectRequest request = new PutObjectRequest(bucketName, keyName, uploadFile);

			/*for single upload progress*/
			threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);
			ProgressListener progressListenerSingleUpload = new ProgressListener() {
				public void progressChanged(ProgressEvent progressEvent) {
					// The bytes transferred are the amount for this event only, and updateProgress
					// adds them to the running totals.
					updateProgress(progressObject, progressEvent.getBytesTransferred(), totalSize, fileUpload, mainSlideFile);

				}
			};
			request.setGeneralProgressListener(progressListenerSingleUpload);

			s3Client.putObject(request);
			threadCheckInternetConnectivity.interrupt();
			threadCheckInternetConnectivity = null;
			return true;
		} catch (AmazonServiceException ase) {
			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				ase.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}

			ase.printStackTrace();

			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
		} catch (SdkClientException sce) {
			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				sce.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}

			sce.printStackTrace();

			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
		}

		return false;
	}

	/**
	 * Uploads through a TransferManager, which may split the file into parts, and blocks in
	 * waitForCompletion until the transfer ends. The same listener and updateProgress path as the
	 * single upload drives progress. Service, client and interrupted-wait failures are logged, the
	 * watcher is stopped, and false is returned.
	 */
	public static boolean uploadFileCloudMultiPartHighLevel(String path, File uploadFile, FileUpload fileUpload, FileUpload mainSlideFile) throws Exception {
		String keyName = path.replace("/", "");
		long totalSize = uploadFile.length();

		/*CLOUD*/
		ProgressObject progressObject = new ProgressObject();

		try {
			BasicAWSCredentials awsCredentials = new BasicAWSCredentials(ACCESS_KEY, PRIVATE_KEY);
			AmazonS3 s3Client = AmazonS3ClientBuilder.standard().withRegion(clientRegion).withCredentials(new AWSStaticCredentialsProvider(awsCredentials)).build();
			TransferManager tm = TransferManagerBuilder.standard().withS3Client(s3Client).build();

			PutObjectRequest request = new PutObjectRequest(bucketName, keyName, uploadFile);

			threadCheckInternetConnectivity = createThreadCheckInternetConnection(fileUpload, mainSlideFile);
			ProgressListener progressListener = new ProgressListener() {
				public void progressChanged(ProgressEvent progressEvent) {
					updateProgress(progressObject, progressEvent.getBytesTransferred(), totalSize, fileUpload, mainSlideFile);
				}
			};
			request.setGeneralProgressListener(progressListener);

			// The handle is kept in the public static field before the wait, so it is reachable
			// for the whole transfer.
			uploadMultiPart = tm.upload(request);
			uploadMultiPart.waitForCompletion();
			threadCheckInternetConnectivity.interrupt();
			threadCheckInternetConnectivity = null;
			return true;
		} catch (AmazonServiceException ase) {
			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				ase.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}

			ase.printStackTrace();

			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
		} catch (SdkClientException sce) {
			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				sce.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}

			sce.printStackTrace();

			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
		} catch (AmazonClientException ace) {
			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				ace.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}

			ace.printStackTrace();

			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
		} catch (InterruptedException e) {
			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}

			e.printStackTrace();

			if (threadCheckInternetConnectivity != null) {
				threadCheckInternetConnectivity.interrupt();
				threadCheckInternetConnectivity = null;
			}
		}

		return false;
	}

	/**
	 * Applies one SDK progress event. It adds the event's byte delta to the file and slide totals,
	 * refreshes both percentages, and on every 10th event computes the speed and remaining time.
	 * All counters are read from and written back to progressObject, so one instance must be used
	 * for every event of a single upload.
	 */
	public static void updateProgress(
			ProgressObject progressObject,
			long bytesTransferred,
			long totalSize,
			FileUpload fileUpload,
			FileUpload mainSlideFile) {

		int cursor = progressObject.getCursor();
		long totalBytesRead = progressObject.getTotalBytesRead();
		long bytesReadForSpeedCalculationCycle = progressObject.getBytesReadForSpeedCalculationCycle();
		long current = progressObject.getCurrent();
		long currentUpdated = progressObject.getCurrentUpdated();
		double speed = progressObject.getSpeed();

		// Prints the total from before this event's bytes are added.
		System.out.println(totalBytesRead);

		if (cursor == 0) {
			current = System.currentTimeMillis();
			bytesReadForSpeedCalculationCycle = totalBytesRead;
		}

		totalBytesRead += bytesTransferred;
		mainSlideFile.setTotalBytesReadForWholeUpload(mainSlideFile.getTotalBytesReadForWholeUpload() + bytesTransferred);


		double percent = (double) totalBytesRead / totalSize;
		fileUpload.setCalculatedProgress(percent);
		fileUpload.executeUpdateProgress();
		mainSlideFile.setCalculatedProgress((double) (mainSlideFile.getTotalBytesReadForWholeUpload()) / mainSlideFile.getTotalFilesSize());
		mainSlideFile.executeUpdateProgress();

		// Unlike the read loops, the cycle length here is a fixed 10 events, and the display is
		// refreshed on every cycle.
		if (++cursor == 10) {
			currentUpdated = System.currentTimeMillis();
			bytesReadForSpeedCalculationCycle = totalBytesRead - bytesReadForSpeedCalculationCycle;
			speed = (double) bytesReadForSpeedCalculationCycle / (currentUpdated - current);
			// The speed text is the first six characters of Double.toString. For example, 523.4567
			// is shown as "523.45 KB/s", and shorter strings such as "12.5" are kept whole.
			fileUpload.setUploadSpeedAndRemainingTime((Double.toString(speed).length() >= 6 ? Double.toString(speed).substring(0, 6) : Double.toString(speed)) + " KB/s <-> " + Utils.timeConversion((int) ((totalSize - totalBytesRead) / (speed * 1000))));
			fileUpload.executeUpdateUploadSpeedAndRemainingTime();

			mainSlideFile.setUploadSpeedAndRemainingTime((Double.toString(speed).length() >= 6 ? Double.toString(speed).substring(0, 6) : Double.toString(speed)) + " KB/s <-> " + Utils.timeConversion((int) ((mainSlideFile.getTotalFilesSize() - mainSlideFile.getTotalBytesReadForWholeUpload()) / (speed * 1000))));
			mainSlideFile.executeUpdateUploadSpeedAndRemainingTime();

			cursor = 0;
		}

		// Writes back every counter, including the reset cursor, for the next callback to continue
		// from.
		progressObject.setCursor(cursor);
		progressObject.setTotalBytesRead(totalBytesRead);
		progressObject.setBytesReadForSpeedCalculationCycle(bytesReadForSpeedCalculationCycle);
		progressObject.setCurrent(current);
		progressObject.setCurrentUpdated(currentUpdated);
		progressObject.setSpeed(speed);
	}

	/**
	 * Starts and returns a daemon thread that checks connectivity every 5 seconds until it is
	 * interrupted. When Utils.isConnectedToInternet changes the outcome, it sets both messages to
	 * "Stalling..." or "Running...", and only if mainSlideFile's current message is exactly the
	 * opposite value. Any other message is left unchanged.
	 */
	public static Thread createThreadCheckInternetConnection(FileUpload fileUpload, FileUpload mainSlideFile) {
		Thread thread = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// Sleep clears the interrupt flag when it throws, so setting the flag again is
					// what ends the loop after the current check.
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
				if (Utils.isConnectedToInternet()) {
					if (mainSlideFile.getMessage().equals("Stalling...")) {
						fileUpload.executeUpdateMessage("Running...");
						mainSlideFile.executeUpdateMessage("Running...");
					}
					System.out.println("Connected to internet");
				} else {
					if (mainSlideFile.getMessage().equals("Running...")) {
						fileUpload.executeUpdateMessage("Stalling...");
						mainSlideFile.executeUpdateMessage("Stalling...");
					}
					System.out.println("No internet connection");
				}
			}
		});
		// As a daemon, the thread does not keep the JVM alive if an upload never interrupts it.
		thread.setDaemon(true);
		thread.start();

		return thread;
	}

	/**
	 * Must be called before any server request, because every endpoint is built from server and
	 * the reconnect uses these credentials.
	 */
	public static void initializeStaticValues(String server, String sessionId, String userName, String password, String folder) {
		UploadUtility.server = server;
		UploadUtility.sessionId = sessionId;
		UploadUtility.userName = userName;
		UploadUtility.password = password;
		UploadUtility.folder = folder;
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void setSessionId(String sessionId) {
		UploadUtility.sessionId = sessionId;
	}

	public static String getServer() {
		return server;
	}

	public static void setServer(String server) {
		UploadUtility.server = server;
	}

	public static String getUserName() {
		return userName;
	}

	public static void setUserName(String userName) {
		UploadUtility.userName = userName;
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String password) {
		UploadUtility.password = password;
	}

	public static String getFolder() {
		return folder;
	}

	public static void setFolder(String folder) {
		UploadUtility.folder = folder;
	}

	/**
	 * Uploads the file part by part through the multipart API, without progress reporting, and
	 * reports whether the upload was completed.
	 */
	public static boolean uploadFileCloudMultiPartLowLevel(String path, File uploadFile, FileUpload fileUpload, FileUpload mainSlideFile) {
		// The object key is the path with every slash removed, as in the other SDK uploads.
		String keyName = path.replace("/", "");
		long fileSize = uploadFile.length();
		// Starts at the 5242880-byte chunk size and shrinks only for the final part through the
		// Math.min below.
		long partSize = BUFFER_SIZE_CLOUD;

		try {
			BasicAWSCredentials awsCredentials = new BasicAWSCredentials(ACCESS_KEY, PRIVATE_KEY);
			AmazonS3 s3Client = AmazonS3ClientBuilder.standard().withRegion(clientRegion).withCredentials(new AWSStaticCredentialsProvider(awsCredentials)).build();

			List<PartETag> partResponses = new ArrayList<PartETag>();

			// Step 1: Initialize.
			InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, keyName);
			// The upload id returned here ties every part request and the final completion request
			// to the same multipart upload.
			InitiateMultipartUploadResult initResponse = s3Client.initiateMultipartUpload(initRequest);
			long filePosition = 0;
			// Part numbers start at 1. For example, a 12 MiB file is sent as parts 1 and 2 of 5
			// MiB and part 3 of 2 MiB, at offsets 0, 5 MiB and 10 MiB.
			for (int i = 1; filePosition < fileSize; i++) {
				// Last part can be less than 5 MB. Adjust part size.
				partSize = Math.min(partSize, (fileSize - filePosition));

				// Create request to upload a part.
				UploadPartRequest uploadRequest = new UploadPartRequest()
						.withBucketName(bucketName)
						.withKey(keyName)
						.withUploadId(initResponse.getUploadId())
						.withPartNumber(i)
						.withFileOffset(filePosition)
						.withFile(uploadFile)
						.withPartSize(partSize);

				// Upload part and add response to our list.
				partResponses.add(s3Client.uploadPart(uploadRequest).getPartETag());
				// The offset advances by the size just sent, so the loop stops once it reaches the
				// file length; a zero-length file sends no parts.
				filePosition += partSize;
			}

			// Step 2: Complete.
			CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucketName, keyName, initResponse.getUploadId(), partResponses);

			// Completion uses the ETags collected in part-number order. A failing part call skips
			// this step, and the catch returns false.
			s3Client.completeMultipartUpload(compRequest);
			return true;
		} catch (AmazonServiceException ase) {
			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				ase.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}

			ase.printStackTrace();
		} catch (SdkClientException sce) {
			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				sce.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			}

			sce.printStackTrace();
		}
		return false;
	}
}
