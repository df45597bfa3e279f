package transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * What the server needs to open an upload: the target folder, and each file's path relative to it
 * with its length in bytes. It is sent as JSON through Gson.
 */
public class UploadModel {

	/**
	 * Gson names the JSON keys after these fields. The server reads path, files and length, so
	 * renaming them changes the request.
	 */
	private final String path;
	private final List<UploadFile> files = new ArrayList<>();

	public UploadModel(String path) {
		this.path = path;
	}

	public void addFile(String path, long length) {
		files.add(new UploadFile(path, length));
	}

	private static class UploadFile {
		private final String path;
		private final long length;

		UploadFile(String path, long length) {
			this.path = path;
			this.length = length;
		}
	}
}
