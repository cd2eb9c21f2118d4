/*
 * Builds view, send and settings intents and passes each through start, which adds the new-task
 * flag when it is asked for or when the context is not an Activity. The mail and share helpers
 * wrap their intent in a system chooser, and sendEmail can also attach a snapshot of Kernel's kept
 * log.
 */
package com.torlatra.weather3d.utils;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.Settings;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.R;

import java.io.File;
import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Starts the activities of other apps. bNewTask must be true when context is not an Activity.
 */
public final class IntentUtils {

	public static void openUrl(Context context, String url, boolean bNewTask) {
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), bNewTask);
	}

	/**
	 * With attachLog, the kept log lines are written to a temporary file and attached.
	 */
	public static void sendEmail(Activity activity, String[] to, String subject, @Nullable String body, boolean attachLog, boolean bNewTask) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle e-mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		if (attachLog) {
			File log = DiskUtils.getTempFile("w3d_log.txt", true);
			// If no temporary file can be had, the mail goes out without the log instead of
			// failing.
			if (log != null) {
				DiskUtils.saveStringToFile(log.getAbsolutePath(), Kernel.getLog());
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
			}
		}
		// The chooser is titled with the mail subject, and the wrapped intent keeps its extras.
		start(activity, Intent.createChooser(intent, subject), bNewTask);
	}

	public static void shareImage(Context context, String file, String subject, String text, boolean bNewTask) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser title comes from the share_using string resource.
		start(context, Intent.createChooser(intent, context.getString(R.string.share_using)), bNewTask);
	}

	/**
	 * Opens the calendar at the given day.
	 */
	public static void openCalendar(Context context, Date date) {
		// The URI carries the moment as milliseconds since the epoch, taken from Date.getTime.
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time/" + date.getTime())), true);
	}

	public static void openAlarmClock(Context context) {
		// This helper and the next two always start their system screen in a new task, whatever
		// the context.
		start(context, new Intent(AlarmClock.ACTION_SHOW_ALARMS), true);
	}

	public static void openLocationSystemSettings(Context context) {
		start(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), true);
	}

	public static void openLiveWallPaperChooser(Context context) {
		start(context, new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), true);
	}

	private static void start(Context context, Intent intent, boolean bNewTask) {
		// A non-Activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK, so the
		// flag is forced then even when bNewTask is false.
		if (bNewTask || !(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
