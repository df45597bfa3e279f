/*
 * Plain mutable holder with no checks or logic in any accessor. Every field starts at zero, so the
 * first progress event of an upload sees cursor 0, no bytes read and zero speed. One instance
 * belongs to one upload and should not be reused for another, because nothing here resets it.
 */
package transfer;

/**
 * The state that UploadUtility.updateProgress keeps between two progress events of one upload.
 */
public class ProgressObject {

	private int cursor;
	private long totalBytesRead;
	private long bytesReadForSpeedCalculationCycle;
	private long current;
	private long currentUpdated;
	private double speed;

	public int getCursor() {
		return cursor;
	}

	public void setCursor(int cursor) {
		this.cursor = cursor;
	}

	public long getTotalBytesRead() {
		return totalBytesRead;
	}

	public void setTotalBytesRead(long totalBytesRead) {
		this.totalBytesRead = totalBytesRead;
	}

	public long getBytesReadForSpeedCalculationCycle() {
		return bytesReadForSpeedCalculationCycle;
	}

	public void setBytesReadForSpeedCalculationCycle(long bytesReadForSpeedCalculationCycle) {
		this.bytesReadForSpeedCalculationCycle = bytesReadForSpeedCalculationCycle;
	}

	public long getCurrent() {
		return current;
	}

	public void setCurrent(long current) {
		this.current = current;
	}

	public long getCurrentUpdated() {
		return currentUpdated;
	}

	public void setCurrentUpdated(long currentUpdated) {
		this.currentUpdated = currentUpdated;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}
}
