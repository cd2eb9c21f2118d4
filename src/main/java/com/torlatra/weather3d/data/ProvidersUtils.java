package com.torlatra.weather3d.data;

import com.torlatra.weather3d.utils.ContentDownloadTask;

public class ProvidersUtils {
	/************************************************************************
	 * Start asynchronous download of the given URL.
	 */
	public static ContentDownloadTask sendRequest(String url, ContentDownloadTask.INotificator notificator) {
		ContentDownloadTask task = new ContentDownloadTask(url, notificator);
		task.execute(new Void[0]);
		return task;
	}

	public int convertOpenWeatherCodeToWWOCode(int code) {
		// Codes are passed through unchanged.
		return code;
	}
}
