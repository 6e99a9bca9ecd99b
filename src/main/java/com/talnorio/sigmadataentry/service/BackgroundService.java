package com.talnorio.sigmadataentry.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.google.common.eventbus.Subscribe;
import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.LoginActivity;
import com.talnorio.sigmadataentry.activities.frontscreen.FrontScreen;
import com.talnorio.sigmadataentry.activities.viewerrors.ViewErrors;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.eventbus.SynchronizeStateEvent;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.utils.Tools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service that polls GPS and offline sync state on a timer, and turns sync state events
 * into status bar notifications.
 */
public class BackgroundService extends Service {
	
	private Timer timer;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (timer != null) {
			timer.cancel();
		}
		
		// Timer runs its tasks on its own background thread, not the main thread.
		timer = new Timer("Sigma pending items notification update");
		// First run 500 ms after creation, then every 10 s at a fixed rate.
		timer.scheduleAtFixedRate( new TimerTask() {
		
			public void run() {
				BackgroundService.this.checkGPS();
				BackgroundService.this.checkState();
			}
		}, 500, 10000);
		
		// Subscribes this service's @Subscribe methods to the shared event bus.
		AppState.getInstance(this).register(this);
	}

	@Subscribe
	public void handleSynchronizeStateEvent( SynchronizeStateEvent state ){
		AppState as = AppState.getInstance(getApplicationContext());
		
		if ( as != null ){
			// Clearing ids 3, 4 and 2 first leaves at most one state notification. State 1 shows
			// id 1, state 2 shows id 3, state 3 shows id 4.
			Tools.clearNotification(getApplicationContext(), 3);
			Tools.clearNotification(getApplicationContext(), 4);
			Tools.clearNotification(getApplicationContext(), 2);
			
			if ( state.getState() == 1 ){
				Tools.notify(getApplicationContext(),
						1,
						"Sigma Data Entry", 
						state.getMessage(),
						state.getMessage(), 
						FrontScreen.class, true);
				
				Tools.clearNotification(getApplicationContext(), 2);
			}
			else if ( state.getState() == 2 ){
				Tools.notify(getApplicationContext(), 
						3,
						"Sigma Data Entry", 
						state.getMessage(),
						state.getMessage(), 
						FrontScreen.class, false);
				
				Tools.clearNotification(getApplicationContext(), 1);
			} else if ( state.getState() == 3 ){
				Tools.notify(getApplicationContext(), 
						4,
						"Sigma Data Entry", 
						state.getMessage(),
						state.getMessage(), 
						ViewErrors.class, false);
				
				Tools.clearNotification(getApplicationContext(), 1);
			}
		}
	}
	
	public void checkGPS(){
		try {
			LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_COARSE);
			String provider = lm.getBestProvider(crit, true);
			
			Location loc = lm.getLastKnownLocation(provider);
			
			// Relies on the instance already existing from onCreate. Any failure here is caught
			// and logged below.
			AppState.getInstance(null).setLocation(loc);
		} catch (Throwable e){
			Debug.d(e);
		}
	}
	
	public void checkState(){
		try {
			AppState as = AppState.getInstance(getApplicationContext());
			
			if ( as != null ){
				State s = State.getInstance();
						
				// Pending item notification (id 2) is updated only while offline and no sync is in
				// progress. Otherwise the current one is left as it is.
				if ( !s.isWorkingOnline() && 
					 !as.getSync().isSynchronising() ){
					if ( as.getSync().hasDirtyItems() ){
						Tools.clearNotification(getApplicationContext(), 3);
						Tools.notify(getApplicationContext(), 
								2,
								"Sigma Data Entry", 
								"Items waiting to sync",
								"Items waiting to sync", 
								LoginActivity.class, true);
					} else {
						Tools.clearNotification(getApplicationContext(), 2);
					}
				}
			}
		} catch (Throwable e){
			Debug.d(e);
		}
	}
	
	public void onReceive(Context context, Intent intent) {
		Intent myIntent = new Intent(context, BackgroundService.class);
		context.startService(myIntent);
	}
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Only ids 1 and 3 are cleared. The pending items (2) and error (4) notifications stay
		// visible.
		Tools.clearNotification(getApplicationContext(), 1);
		Tools.clearNotification(getApplicationContext(), 3);
		
		// Stops the timer thread so checks no longer run after destroy, and leaves the event bus.
		timer.cancel();
		AppState.getInstance(this).unregister(this);
		super.onDestroy();
	}
}
