/*
 * Parses an optional --cloud mode and the five or more required arguments, logs in through
 * Core.connect, and sets UploadUtility's shared static session and target folder before any upload
 * call. It then builds an UploadModel listing every file and one FileUpload for the whole slide,
 * sized to the total of all file lengths. Without --cloud, the slide server must first register
 * the upload, and its answer decides the route: one presigned URL per file goes through
 * uploadFileS3, and no URLs means uploadFilePMACore. With --cloud, each file goes straight to the
 * chosen cloud method. The exit code is 2 for bad arguments and 1 for a refused log-in, a failed
 * registration or any failed file. It is 0 only when every file completes.
 */
package application;

import com.pathomation.Core;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import transfer.FileUpload;
import transfer.UploadModel;
import transfer.UploadUtility;

/**
 * The program's start: [--cloud single|multipart|lowlevel] SERVER USER PASSWORD FOLDER FILE...
 * Logs in, then sends every file to the slide server, or straight to the cloud with --cloud.
 */
public class Main {

	public static Logger logger = Logger.getLogger("upload");

	public static void main(String[] args) throws Exception {
		System.exit(run(args));
	}

	public static int run(String[] args) throws Exception {
		String cloud = null;
		// The flag counts only when a mode follows it. A lone "--cloud" is left in args as the
		// server argument, and the check below then rejects it for having too few arguments.
		if (args.length > 1 && args[0].equals("--cloud")) {
			cloud = args[1];
			args = Arrays.copyOfRange(args, 2, args.length);
		}
		if (args.length < 5 || (cloud != null && !Arrays.asList("single", "multipart", "lowlevel").contains(cloud))) {
			System.err.println("Usage: [--cloud single|multipart|lowlevel] SERVER USER PASSWORD FOLDER FILE...");
			return 2;
		}
		String sessionId = Core.connect(new String[] {args[0], args[1], args[2]});
		if (sessionId == null) {
			System.err.println("Log-in refused");
			return 1;
		}
		String folder = args[3];
		UploadUtility.initializeStaticValues(args[0], sessionId, args[1], args[2], folder);

		// Files start at args[4]. For example, 6 arguments give 2 files.
		File[] files = new File[args.length - 4];
		UploadModel uploadModel = new UploadModel(folder);
		long totalSize = 0;
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(args[i + 4]);
			uploadModel.addFile(files[i].getName(), files[i].length());
			totalSize += files[i].length();
		}
		// The slide-wide FileUpload measures progress against the sum of all file sizes. For
		// example, files of 5000 and 7000 bytes give 12000.
		FileUpload mainSlideFile = new FileUpload(folder, totalSize);
		mainSlideFile.executeUpdateMessage("Running...");

		String uploadId = null;
		JSONArray urls = null;
		if (cloud == null) {
			String response = UploadUtility.generateUploadID(uploadModel);
			JSONObject json = response == null ? null : new JSONObject(response);
			if (json == null || !json.has("Id")) {
				System.err.println("Upload not registered: " + response);
				return 1;
			}
			uploadId = json.getString("Id");
			// optJSONArray gives null when "Urls" is absent, which routes every file to
			// uploadFilePMACore. Otherwise urls.getString(i) pairs the URLs with files by
			// position, matching the order in which addFile listed them in the model.
			urls = json.optJSONArray("Urls");
		}

		int failed = 0;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			FileUpload fileUpload = new FileUpload(file.getName(), file.length());
			fileUpload.executeUpdateMessage("Running...");
			// Cloud uploads need the full key folder/name. Server uploads take the bare name and
			// the folder separately.
			String path = cloud == null ? file.getName() : folder + "/" + file.getName();
			boolean complete = "single".equals(cloud) ? UploadUtility.uploadFileCloudSingle(path, file, fileUpload, mainSlideFile)
					: "multipart".equals(cloud) ? UploadUtility.uploadFileCloudMultiPartHighLevel(path, file, fileUpload, mainSlideFile)
					: "lowlevel".equals(cloud) ? UploadUtility.uploadFileCloudMultiPartLowLevel(path, file, fileUpload, mainSlideFile)
					: urls != null ? UploadUtility.uploadFileS3(uploadId, file, path, urls.getString(i), fileUpload, mainSlideFile)
					: UploadUtility.uploadFilePMACore(uploadId, file, folder, path, fileUpload, mainSlideFile);
			// A failed file is counted but does not stop the remaining files.
			if (!complete) {
				failed++;
			}
			System.out.println(path + " " + (complete ? "Complete" : "Failed"));
		}
		return failed == 0 ? 0 : 1;
	}
}
