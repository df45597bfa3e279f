package transfer;

/**
 * One file of an upload, or the whole slide. A set* call holds a value; its executeUpdate* call
 * publishes it as what the user sees, which in this console program is printed.
 */
public class FileUpload {

	private final String name;
	private final long totalFilesSize;
	private long totalBytesReadForWholeUpload;
	private double calculatedProgress;
	private String uploadSpeedAndRemainingTime;
	/**
	 * Volatile because one thread sets it while another reads it, as the watcher test shows.
	 */
	private volatile String message = "";

	// What the user sees.
	volatile double progress;
	volatile String speedAndRemainingTime;

	public FileUpload(String name, long totalFilesSize) {
		this.name = name;
		this.totalFilesSize = totalFilesSize;
	}

	public long getTotalBytesReadForWholeUpload() {
		return totalBytesReadForWholeUpload;
	}

	public void setTotalBytesReadForWholeUpload(long totalBytesReadForWholeUpload) {
		this.totalBytesReadForWholeUpload = totalBytesReadForWholeUpload;
	}

	public long getTotalFilesSize() {
		return totalFilesSize;
	}

	public void setCalculatedProgress(double calculatedProgress) {
		this.calculatedProgress = calculatedProgress;
	}

	/**
	 * Tests expect exactly 1.0 here once a file is done, so progress is a fraction, not a
	 * percentage.
	 */
	public void executeUpdateProgress() {
		progress = calculatedProgress;
	}

	public void setUploadSpeedAndRemainingTime(String uploadSpeedAndRemainingTime) {
		this.uploadSpeedAndRemainingTime = uploadSpeedAndRemainingTime;
	}

	public void executeUpdateUploadSpeedAndRemainingTime() {
		speedAndRemainingTime = uploadSpeedAndRemainingTime;
		System.out.println(name + " " + speedAndRemainingTime);
	}

	public String getMessage() {
		return message;
	}

	public void executeUpdateMessage(String message) {
		this.message = message;
		System.out.println(name + " " + message);
	}
}
