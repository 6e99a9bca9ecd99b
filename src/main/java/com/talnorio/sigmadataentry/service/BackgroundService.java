/*
 * Keeps a background Android service that refreshes shared app state and the sync notifications. A
 * timer thread runs 500 ms after onCreate and then every 10 s. Each run stores the last known
 * location in AppState, then shows or clears the pending-items notification. Registering on the
 * AppState event bus lets handleSynchronizeStateEvent turn each SynchronizeStateEvent into one
 * status notification. onCreate sets up the timer and the bus registration, and onDestroy releases
 * them.
 */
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

public class BackgroundService extends Service {
	
	private Timer timer;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Cancels a timer left by an earlier onCreate on this instance before replacing it, so two
		// timer threads never run together.
		if (timer != null) {
			timer.cancel();
		}
		
		timer = new Timer("Sigma pending items notification update");
		// Fixed-rate scheduling means runs that fall behind are run back to back to catch up,
		// rather than the schedule drifting.
		timer.scheduleAtFixedRate( new TimerTask() {
		
			public void run() {
				// These run on the timer thread. Both catch Throwable, because an uncaught
				// exception in a TimerTask cancels the whole Timer.
				BackgroundService.this.checkGPS();
				BackgroundService.this.checkState();
			}
		}, 500, 10000);
		
		// Until this runs, handleSynchronizeStateEvent receives no events.
		AppState.getInstance(this).register(this);
	}

	@Subscribe
	public void handleSynchronizeStateEvent( SynchronizeStateEvent state ){
		AppState as = AppState.getInstance(getApplicationContext());
		
		if ( as != null ){
			// Clearing these first leaves at most one state notification.
			Tools.clearNotification(getApplicationContext(), Tools.NOTIFICATION_SYNC_OK);
			Tools.clearNotification(getApplicationContext(), Tools.NOTIFICATION_SYNC_ERROR);
			Tools.clearNotification(getApplicationContext(), Tools.NOTIFICATION_PENDING);
			
			// Syncing and success notifications open FrontScreen, and errors open ViewErrors. A
			// state matching none of the three branches only clears the notifications above.
			if ( state.getState() == SynchronizeStateEvent.STATE_SYNCRHONISING ){
				Tools.notify(getApplicationContext(),
						Tools.NOTIFICATION_SYNCING,
						"Sigma Data Entry", 
						state.getMessage(),
						state.getMessage(), 
						FrontScreen.class, true);
				
				Tools.clearNotification(getApplicationContext(), Tools.NOTIFICATION_PENDING);
			}
			else if ( state.getState() == SynchronizeStateEvent.STATE_SYNC_COMPLETE_OK ){
				Tools.notify(getApplicationContext(), 
						Tools.NOTIFICATION_SYNC_OK,
						"Sigma Data Entry", 
						state.getMessage(),
						state.getMessage(), 
						FrontScreen.class, false);
				
				// Once a result is shown, the in-progress notification is removed so both are not
				// visible together.
				Tools.clearNotification(getApplicationContext(), Tools.NOTIFICATION_SYNCING);
			} else if ( state.getState() == SynchronizeStateEvent.STATE_SYNC_COMPLETE_ERROR ){
				Tools.notify(getApplicationContext(), 
						Tools.NOTIFICATION_SYNC_ERROR,
						"Sigma Data Entry", 
						state.getMessage(),
						state.getMessage(), 
						ViewErrors.class, false);
				
				Tools.clearNotification(getApplicationContext(), Tools.NOTIFICATION_SYNCING);
			}
		}
	}
	
	public void checkGPS(){
		try {
			// If no provider is enabled, getBestProvider returns null and getLastKnownLocation
			// throws. The catch logs it and the previous location stays stored.
			LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_COARSE);
			String provider = lm.getBestProvider(crit, true);
			
			Location loc = lm.getLastKnownLocation(provider);
			
			// A null context works only because onCreate already created the singleton. Before
			// that, getInstance would dereference null, which the catch below would log.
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
						
				// The pending items notification is updated only while offline and no sync is in
				// progress. Otherwise the current one is left as it is.
				if ( !s.isWorkingOnline() && 
					 !as.getSync().isSynchronising() ){
					// Dirty items replace a stale sync-ok notification with the pending one. With
					// no dirty items, only the pending notification is cleared.
					if ( as.getSync().hasDirtyItems() ){
						Tools.clearNotification(getApplicationContext(), Tools.NOTIFICATION_SYNC_OK);
						Tools.notify(getApplicationContext(), 
								Tools.NOTIFICATION_PENDING,
								"Sigma Data Entry", 
								"Items waiting to sync",
								"Items waiting to sync", 
								LoginActivity.class, true);
					} else {
						Tools.clearNotification(getApplicationContext(), Tools.NOTIFICATION_PENDING);
					}
				}
			}
		} catch (Throwable e){
			Debug.d(e);
		}
	}
	
	/**
	 * Starts this service from the given context. If it is already running, only onStartCommand is
	 * called again.
	 */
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
		// Asks the system to recreate the service after killing it for memory. onCreate then
		// restarts the timer.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Only the syncing and sync ok notifications are cleared. The pending items and error
		// notifications stay visible.
		Tools.clearNotification(getApplicationContext(), Tools.NOTIFICATION_SYNCING);
		Tools.clearNotification(getApplicationContext(), Tools.NOTIFICATION_SYNC_OK);
		
		// Stops the timer thread so checks no longer run after destroy, and leaves the event bus.
		timer.cancel();
		AppState.getInstance(this).unregister(this);
		super.onDestroy();
	}
}
