package utilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import transfer.UploadUtility;

public class Utils {

	private static final String[] SPEED_UNITS = {"B/s", "KB/s", "MB/s", "GB/s"};

	/**
	 * A speed in bytes per millisecond as text with its unit, for example "1.50 MB/s".
	 */
	public static String getSpeedFormat(double speed) {
		// Bytes per millisecond times 1000 gives bytes per second. For example, 1572.864 gives
		// 1572864 B/s, then 1536 KB/s, then 1.50 MB/s.
		double bytesPerSecond = speed * 1000;
		int unit = 0;
		while (bytesPerSecond >= 1024 && unit < SPEED_UNITS.length - 1) {
			bytesPerSecond /= 1024;
			unit++;
		}
		return String.format("%.2f %s", bytesPerSecond, SPEED_UNITS[unit]);
	}

	/**
	 * Seconds left as hours, minutes and seconds, for example "01:02:05".
	 */
	public static String timeConversion(int seconds) {
		// Hours are not wrapped: 3725 gives 01:02:05 and 90000 gives 25:00:00.
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Whether the upload server set through UploadUtility.initializeStaticValues answers now.
	 */
	public static boolean isConnectedToInternet() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(UploadUtility.getServer()).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			// Any status, even an error, counts as an answer. Only a refused or timed-out
			// connection gives false.
			conn.getResponseCode();
			conn.disconnect();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
