package com.torlatra.weather3d.dbic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.torlatra.weather3d.R;
import com.torlatra.weather3d.W3DActivity;
import com.torlatra.weather3d.utils.IntentUtils;
import com.torlatra.weather3d.utils.Utils;

/**
 * Sends the app log with the device facts to the support team.
 */
public final class LogCollectorUtils {

	private static final String SUPPORT_ADDRESS = "support@weather-dev.example";

	/**
	 * The separator followed by the device lines.
	 */
	public static String getHardwareInfo(W3DActivity activity, String separator) {
		return separator +
				"Manufacturer: " + Build.MANUFACTURER + "\n" +
				"Model: " + Build.MODEL + "\n" +
				"Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n" +
				"App version: " + Utils.getAppVersion(activity) + "\n";
	}

	/**
	 * Explains what will be sent; OK sends the log by e-mail.
	 */
	public static void collectAndSendLog(final W3DActivity activity, final boolean bNewTask) {
		new AlertDialog.Builder(activity)
			.setMessage(R.string.log_collector_instruction)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IntentUtils.sendEmail(activity, new String[] { SUPPORT_ADDRESS }, "W3D Development Log",
							getHardwareInfo(activity, "\n\n\n---\n"), true, bNewTask);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
