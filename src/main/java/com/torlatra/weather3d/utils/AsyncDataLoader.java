/*
 * Runs an actor's slow load on a background thread, with an optional time limit, and keeps the
 * last outcome as a status plus a result or an error code and message. loadData either takes data
 * the actor already holds or starts a SignalThread. That thread runs the load on a further thread
 * and waits on a ManualEvent, which is set by the load finishing or by cancel, unless the time
 * limit runs out first. The outcome returns through IFinishLoading, and all outer state is read
 * and written while locked on the actor object.
 */
package com.torlatra.weather3d.utils;

import com.torlatra.weather3d.Kernel;

import java.net.UnknownHostException;

public final class AsyncDataLoader 
{
	/**
	 * Work supplied by the caller: a quick check for data already at hand, where null means none;
	 * the slow load; and a way to stop the slow load.
	 */
	public interface IActor
	{
		public String getExistDataFastOperation();
		public String loadDataLongOperation() throws Exception;
		public void cancelLoading();
	}
	
	public interface IFinishLoading
	{
		public void onSuccess(String Results);
		public void onFail(int error_code, String error_message);
	}
	
	/**
	 * Handles one load attempt; its result fields are written by the loading thread and read by
	 * the waiting thread once the event is set.
	 */
	private static class SignalThread implements Runnable {
	    
		private final ManualEvent _Event;
		private final int _TimeLimitMS;
		private final IActor _Actor;
		private final IFinishLoading _fOnFinish;
		private volatile boolean _Canceled = false;
		private volatile String _Results;
		private Integer _ResultErrorCode = null;
		private String _ResultErrorMessage = null;
		
		public SignalThread(IActor actor, int timeLimitMS, IFinishLoading f) {
			_Actor = actor;
			_TimeLimitMS = timeLimitMS;
			_fOnFinish = f;
			_Event = new ManualEvent(false);
		}	
		
		@Override
		public void run() {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Any exception leaves _Results null, and the catch order picks the code:
					// ExceptionDataLoading gives its own ErrorCode, an unknown host 65498, a
					// provider-side error 65497 with its message, and any other Exception only a
					// log entry.
					try {
						_Results = _Actor.loadDataLongOperation();
					}
					catch (ExceptionDataLoading ed) {
						Kernel.logError(ed);
						_ResultErrorCode = ed.ErrorCode;
					}
					catch (UnknownHostException uhe) {
						Kernel.logError(uhe);
						_ResultErrorCode = 65498;
					}
					catch (ExceptionOnProviderSide eps) {
						_ResultErrorCode = 65497;
						_ResultErrorMessage = eps.getMessage();
					}	
					catch (Exception ex) {
						Kernel.logError(ex);
					}	
					
					// Reached after a result or any caught Exception, so a failed load releases
					// the waiter instead of leaving it blocked until the timeout or indefinitely.
					_Event.set();
				}
			});
			t.start();		
			
			// A limit of 0 uses the untimed wait; any other value is the wait in milliseconds.
			final boolean signaled = _TimeLimitMS == 0 ? _Event.waitOne() : _Event.waitOne(_TimeLimitMS);
			
			// time limit exceeded: the actor is told to stop its load
			if (!signaled)
			{
				_Actor.cancelLoading();
				_fOnFinish.onFail(65500, null);
				return;
			}
			
			if (_fOnFinish != null)
			{
				// A stored result wins even if cancel also fired. Otherwise cancel gives 65549,
				// and a load that returned null or failed without a code gives 65534.
				if (_Results != null)
					_fOnFinish.onSuccess(_Results);
				else
				{
					if (_Canceled)
						_fOnFinish.onFail(65549, null);
					else
						_fOnFinish.onFail(_ResultErrorCode == null ? 65534 : _ResultErrorCode, _ResultErrorMessage);
				}
			}
		}
		
		/**
		 * Setting the event wakes run at once, so the outcome is reported without waiting for the
		 * loading thread to end.
		 */
		public void cancel()
		{
			// Marked before the actor stops, so a waiter released by the stopped load sees it.
			_Canceled = true;
			_Actor.cancelLoading();
			_Event.set();
		}
	}
	
	public static final int STATUS_LOADING = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_FAILED = 3;
	
	private final IActor _Actor;
	private SignalThread _MainThread;
	private int _CurrentStatus;
	private String _Results;
	private int _ResultErrorCode = 0;
	private String _ResultErrorMessage = null;
	
	public AsyncDataLoader(IActor actor)
	{
		_Actor = actor;
	}
	
	/**
	 * Returns the new status. A second load is refused (65548) while one is running, and the
	 * running load keeps its state. With tryLoadExistData, data the actor already has is returned
	 * at once without starting a thread.
	 */
	public int loadData(boolean tryLoadExistData, int timeLimitMS) {
		// The actor doubles as the lock shared with the finish callbacks, cancelLoading and every
		// getter.
		synchronized (_Actor) {
			// loading is already in progress
			if (_CurrentStatus == STATUS_LOADING)
				return STATUS_FAILED;
		
			if (tryLoadExistData)
			{
				final String data = _Actor.getExistDataFastOperation();
				if (data != null)
				{
					return setResults(data);
				}
			}
			
			_MainThread = new SignalThread(_Actor, timeLimitMS, new IFinishLoading() {
				@Override
				public void onSuccess(String results) {
					synchronized (_Actor) {
						setResults(results);
	                } //synchronized
				} //onSuccess
				@Override
				public void onFail(int error_code, String error_message) {
					synchronized (_Actor) {
						setError(error_code, error_message);
	                } //synchronized
				} //onFail			
			}); //finish listener
			
			new Thread(_MainThread).start();
			
			// Set after the thread starts but still under the lock, so a callback, which needs
			// that lock, cannot store an outcome before this line runs.
			_CurrentStatus = STATUS_LOADING;
			
			return _CurrentStatus;
		}
	} //loadData
	
	public void cancelLoading()
	{
		synchronized (_Actor) {
			if (_MainThread != null)
				_MainThread.cancel();
		}		
	}
	
	public String getResult() {
		synchronized (_Actor) {
			return _CurrentStatus == STATUS_SUCCESS ? _Results : null;
		}
	}
	
	public int getStatus() {
		synchronized (_Actor) {
			return _CurrentStatus;
		}
	}
	
	public int getResultErrorCode() {
		synchronized (_Actor) {
			return _ResultErrorCode;
		}
	}
	
	public String getResultErrorMessage() {
		synchronized (_Actor) {
			return _ResultErrorMessage;
		}
	}
	
	private int setError(int error_code, String error_message)
	{
		_ResultErrorCode = error_code;
		_ResultErrorMessage = error_message;
		_Results = null;
		_CurrentStatus = STATUS_FAILED;
		return _CurrentStatus;
	} //setError
	
	/**
	 * A null result sets STATUS_FAILED; in both cases the error code goes back to 0.
	 */
	private int setResults(String results)
	{
		_Results = results;
		_ResultErrorCode = 0;
		_CurrentStatus = results == null ? AsyncDataLoader.STATUS_FAILED : AsyncDataLoader.STATUS_SUCCESS;
		return _CurrentStatus;
	} //setResults
}
