package com.talnorio.sigmadataentry.tools;

import android.content.Context;

import com.google.common.eventbus.Subscribe;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.database.SiSQL;
import com.talnorio.sigmadataentry.eventbus.ItemChangedEvent;
import com.talnorio.sigmadataentry.eventbus.SyncListChangedEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of meters for synchronization
 *
 */
public class SyncList {
	private ArrayList<Meter> toSync;
	private String name;
	/**
	 * generation of the list, which allows to find out if it has changed since
	 * last synchronization, which in turn means the Sync status of it 
	 * is no longer valid
	 */
	private long generation = 0, syncedGeneration = 0;
	
	public static final String BUNDLE_NAME = "syncListName";
	
	public SyncList( AppState state, String name ){
		this.name = name;
		toSync = new ArrayList<Meter>(50);
		
		// Registers on the event bus so item changes made elsewhere bump the generation.
		state.register( this );
	}
	
	/**
	 * Replace the list of items to sync
	 * @param meters
	 */
	public void setMeters( List<Meter> meters ){
		synchronized( toSync ){
			toSync.clear();
			toSync.addAll( meters );
			incGen();
		}
	}
	
	public void addMeter( Meter m ){
		synchronized( toSync ){
			// Duplicates, by Meter equality, are ignored and raise no generation or event.
			if ( !toSync.contains( m ) ){
				toSync.add( m );
				incGen();
				AppState.getInstance( AppState.getCurrentContext() ).post( new SyncListChangedEvent( m, SyncListChangedEvent.ADDED ) );
			}
		}
	}
	
	/**
	 * Get a copy of the list of items, with entries replaced by their stored versions.
	 * @return Changes to the returned list won't affect this list
	 */
	public List<Meter> getMeters(){
		// Copied first, so the stored-version replacement never touches the live list.
		List<Meter> list = new ArrayList<Meter>( toSync );
		
		SiSQL sql = SiSQL.getInstance( AppState.getCurrentContext() );
		
		Comms.getInstance().replaceWithStore( list, sql );
		
		return list;
	}
	
	public void clear(){
		synchronized( toSync ){
			toSync.clear();
			incGen();
		}
	}
	
	public boolean contains( Meter m ){
		synchronized( toSync ){
			return toSync.contains(m);
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		if ( name == null || name.trim().length() == 0 ){
			throw new IllegalArgumentException( "Name must have a value" );
		}
		
		this.name = name;
	}

	public void removeMeter( Meter m ){
		synchronized( toSync ){
			toSync.remove( m );
			// Increments and posts even when the meter wasn't in the list.
			incGen();
			
			AppState.getInstance( AppState.getCurrentContext() ).post( new SyncListChangedEvent( m, SyncListChangedEvent.REMOVED ) );
		}
	}


	public synchronized void initialLoad( Context c ) {
		SiSQL s;
		
		s = SiSQL.getInstance(c);
		// Takes the stored meters as they are, so loading does not count as a change to sync.
		List<Meter> meters = s.getMeters(this.name);
		synchronized( toSync ){
			toSync.clear();
			toSync.addAll( meters );
		}
		s.close();
	}
	
	/**
	 * change in meter status outside of list, eg. by sync
	 * @param e
	 */
	@Subscribe
	public void handleItemChangedEvent( ItemChangedEvent e ){
		// Only user edits invalidate the sync status.
		if ( e.getChangeType() == ItemChangedEvent.CHANGE_TYPE_ITEM_EDITED ){
			incGen();
		}
	}
	
	public synchronized void incGen(){
		++generation;
	}
	
	public long getGeneration(){
		return generation;
	}

	public long getSyncedGeneration() {
		return syncedGeneration;
	}

	public void setSyncedGeneration(long syncedGeneration) {
		this.syncedGeneration = syncedGeneration;
	}
}
