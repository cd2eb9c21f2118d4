/*
 * Downloads one URL's content in an AsyncTask and reports the content, an error or a cancel to a
 * listener. The listener is held only weakly, so the task does not keep it alive, and reports are
 * dropped once it has been collected.
 */
package com.torlatra.weather3d.utils;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.torlatra.weather3d.Kernel;

import java.lang.ref.WeakReference;

import org.apache.http.client.methods.HttpGet;

public class ContentDownloadTask extends AsyncTask<Void, Void, String> {

	public interface INotificator
	{
		public void onContentDownloaded(String content);
		public void onError(String errorMessage);
		public void onCancel();
	}
	
	private final WeakReference<INotificator> _Notificator;
	private final String _Url;
	
	public ContentDownloadTask(String url, INotificator notificator)
	{
		_Url = url;
		assert notificator != null;
		_Notificator = new WeakReference<ContentDownloadTask.INotificator>(notificator);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// Stays null on failure, so after onError the onPostExecute step reports nothing more.
		String s = null;
		try {
			s = ContentDownloadTask.downloadContent(_Url);
		}
		catch (Exception ex) {
			Kernel.logError(ex);
			final INotificator notificator = _Notificator.get();
			if (notificator != null)
				notificator.onError(ex.getMessage());
		}
		
		return s;
	}
	
	@Override
	protected void onPostExecute(String content) {
		final INotificator notificator = _Notificator.get();
		
		if (content != null && notificator != null)	
		{
			if (isCancelled())
				notificator.onCancel();
			else
				if (_Notificator != null)
					notificator.onContentDownloaded(content);		
		}
	}
	
	@Override
	protected void onCancelled(String content) {
		// After a cancel the framework calls this instead of onPostExecute.
		final INotificator notificator = _Notificator.get();
		if (notificator != null)
			notificator.onCancel();
	}
	
	private static String downloadContent(String url) throws Exception
	{
		// A new client is made for each call, with "Android" as its user agent.
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
	    final HttpGet getRequest = new HttpGet(url);	    
	    
	    try {
		    return DownloadUtils.downloadContent(client, getRequest, url);
	    } finally {
	    	// The client is closed after every call, so its connections are released.
	    	client.close();
	    }
	}
}
