/*
 * Runs one background weather update for each start request and then stops itself. onStart stops
 * at once when no network is usable or when the shared kernel already reports an update running.
 * Otherwise it starts a thread on this object. run claims the kernel's started flag, passes the
 * download work to a nested runnable, then clears the flag and stops the service. That flag on the
 * application-wide kernel is what keeps overlapping starts from running two updates.
 */
package com.torlatra.weather3d.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.torlatra.weather3d.Kernel;
import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.utils.Network;

public class WeatherService extends Service implements Runnable
{
		
    @Override
    public void onStart(Intent intent, int startId) {
    	try
    	{
	    	Kernel.logInfo("Service.onStart");
	        super.onStart(intent, startId);
	        Kernel k = Kernel.app(this);
	        Kernel.logInfo("Service.Kernel:" + (k == null ? "NULL"	: " NOT null"));
	
	        // Without a network the service stops here.
	        if (!Network.isNetworkAvailableForW3DOperations(this))
	        {
	            Kernel.logInfo("Network for weather update is not available. Return from service");
	            stopSelf();
	        }
	        else 
	        {	            
	            // This check only avoids starting a needless thread; the claim that counts is made
	            // in run.
	            if (!k.isUpdateWeatherServiceStarted())
	            {
	                Thread thread = new Thread(this);
	                thread.start();
	                Kernel.logInfo("Service.onStart.new thread is started");
	            }
	            else {
	                Kernel.logInfo("Service is already runned. StopSelf");
	                stopSelf();
	            }
	            Kernel.logInfo("Service.onStart.end");
	        }
    	}
    	catch (Exception ex)
    	{
    		Kernel.logError(ex, 6);
    		// Errors are logged and then rethrown unchecked, so a failing start leaves onStart
    		// with an exception.
    		throw new RuntimeException(ex);
    	}        
    }

    @Override
    public void onDestroy() {
        Kernel.logInfo("Service.onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Kernel.logInfo("Service.onBind");
        // Returning null means clients cannot bind to this service.
        return null;
    }

    /**
     * Runs on the worker thread started in onStart. A thread that loses the flag claim only logs
     * and returns.
     */
    @Override
    public void run() {
        Kernel k = Kernel.app(this);
        // Checked and set in one step, so of two threads started together only one runs.
        if (k.setUpdateWeatherServiceStarted(true)) {
            try {
                Kernel.logInfo("Service.run");
                Runnable r = new RunnableImplementation(this);
                r.run();
            } catch (Exception e) {
                Kernel.logError(e, 3);
            }
            // The flag is cleared after success and after a caught exception alike, so a failed
            // update does not block later runs.
            k.setUpdateWeatherServiceStarted(false);
            stopSelf();
            Kernel.logInfo("Service.stopSelf is called");
        } else {
            Kernel.logInfo("Service.run.ignored");
        }
        
    }

    /**
     * Keeps only a context, so the update work does not depend on the service instance.
     */
    private static class RunnableImplementation implements Runnable
    {   
        public RunnableImplementation(Context context)
        {
            _Context = context;                
        }
        
        private final Context _Context;
        
        /**
         * Здесь совершаем фактические операции по загрузке погоды
         */
        public void run() 
        {
        	Kernel.logInfo("Service.RunnableImplementation.onStart.start");
        	// For each location whose forecast download returned data, the status-bar notification
        	// is refreshed for that location.
        	WeatherServiceUtils.makeServiceOperations(Kernel.app(_Context), _Context, new WeatherServiceUtils.IOnWeatherUpdate() {
				@Override
				public void onWeatherUpdated(Context context, LocationInfo location) {
					 Kernel.app(context).updateStatusBarNotification(location);
					
				}
			});        	
        	
        	Kernel.logInfo("Service.RunnableImplementation.onStart.end");
        }
    }
	
}
