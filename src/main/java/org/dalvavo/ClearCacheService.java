/*
 * Clears two on-disk image caches on a background thread whenever the service is started, then
 * stops the service. Each start creates a ClearCacheTask. Its background step empties the temp
 * cache and then the old cache folder, each in its own try, so a failure on the first still lets
 * the second run. Its completion callback on the main thread calls stopSelf.
 */
package org.dalvavo;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

public class ClearCacheService extends Service {

	class ClearCacheTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				FileCache.getTempCache(ClearCacheService.this).clearCache();
			} catch (Throwable t) {
				Log.w("DalvaVo", t);
			}
			try {
				FileCache.getOldCache().clearCache();
			} catch (Throwable t) {
				Log.w("DalvaVo", t);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			stopSelf();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand();
	}

	/**
	 * Because super is not called here, the platform does not also invoke onStart, so each start
	 * runs one task. START_NOT_STICKY means a killed process does not bring the service back on
	 * its own.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand();
		return START_NOT_STICKY;
	}

	private void handleCommand() {
		new ClearCacheTask().execute();
	}
	

}
