/*
 * Holds process-wide state in one lazily created instance: the last location, a Guava EventBus,
 * the Sync object and the sync lists by name. getInstance creates it by double-checked locking on
 * a volatile field. The first call needs a non-null context, and later calls ignore the context.
 * Sync lists live in the in-memory map and in SiSQL. Renames and deletes change both, while
 * loadAllLists rebuilds the map from the database. A SyncList registers on the bus when
 * constructed, so a list dropped from the map is also unregistered.
 */
package com.talnorio.sigmadataentry.tools;

import android.content.Context;
import android.location.Location;

import com.google.common.eventbus.EventBus;
import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.comms.offline.Sync;
import com.talnorio.sigmadataentry.database.SiSQL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AppState {
  private static final Object MONITOR = new Object();
  private static volatile AppState instance;
  /**
   * applicationContext is set once, by the first getInstance. currentContext is set by callers to
   * the foreground activity.
   */
  private static Context applicationContext, currentContext;
  
  private Location location;
  private EventBus eventBus;
  private Sync sync;
  private HashMap< String, SyncList> lists;
  private Context context;
 
  private AppState(Context c) {
	lists = new HashMap<String, SyncList>();
	context = c;
	eventBus = new EventBus("Sigma event bus");
	sync = new Sync( c );
  }
  
  /**
   * Set the CURRENT context, i.e. the currently FOREGROUNDED activity
   * @param context
   */
  public final static void setCurrentContext( Context context ){
	  currentContext = context;
  }

  public final static Context getCurrentContext() {
      return currentContext;
  }
  
  public final static AppState getInstance(Context context) {
      // Lock-free fast path. The volatile field makes a fully built instance visible to other
      // threads.
      if (instance != null) {
    	  return instance;
      }

      synchronized (MONITOR) {
    	  if (instance == null) {
    		  if (applicationContext == null) {
    			  applicationContext = context.getApplicationContext();
    		  }
    		  instance = new AppState(applicationContext);
    	  }
    	  return instance;
    	}
  }
  
  public void setLocation(Location l){
	  if ( l != null ){
		  // Stores a copy, so later changes to the caller's Location object do not alter the
		  // stored one.
		  location = new Location(l);
	  } else{
		  location = null;
	  }
  }
  
  public Location getLocation(){
	  return location;
  }
  
  @SuppressWarnings("deprecation")
public void post( Object o ){
	  try {
	    // Each registered @Subscribe method taking the posted type is called. Failures are logged,
	    // not thrown to the poster.
	    eventBus.post( o );
	  } catch (Throwable e){
		  Debug.d(e);
	  }
  }
  
  public void register( Object o ){
	  eventBus.register( o );
  }

  public void unregister( Object o ){
	  eventBus.unregister( o );
  }
  
  public SyncList createSyncList( String name ){
	  SyncList list;
	  
	  // A name already present returns the existing list, so duplicates create nothing. New lists
	  // are not written to the database here.
	  list = lists.get(name);
	  
	  if ( list == null ){
		  list = new SyncList(this, name);
		  lists.put( name, list );
	  }
	  
	  return list;
  }
  
  public SyncList getSyncList( String name ){
	  return lists.get( name );
  }
  
  public List<SyncList> getAllLists(){
	  // Returns a snapshot, so callers can iterate while the map changes.
	  return new ArrayList<SyncList>( lists.values() );
  }
  
  public void loadAllLists(){
	  // Replaces the in-memory map with what the database holds; the dropped lists leave the bus.
	  for ( SyncList sl : lists.values() ) unregister( sl );
	  lists.clear();
	  
	  SiSQL sql = SiSQL.getInstance(context);
	  List<SyncList> ll = sql.loadAllLists();
	  for ( SyncList sl : ll ){
		  lists.put(sl.getName(), sl);
	  }
	  sql.close();
  }
  
  public void renameSyncList( String oldName, String newName ){
	  synchronized( lists ){
		  // The list must exist under oldName. setName rejects blank names before the list leaves
		  // the map.
		  SyncList list = lists.get( oldName );
		  
		  list.setName(newName);
		  // Removing before putting keeps the entry when newName equals oldName. A different list
		  // already under newName is replaced in the map.
		  lists.remove( oldName );
		  
		  lists.put( newName, list );
	  }
	  
	  SiSQL sql = SiSQL.getInstance(context);
	  sql.renameList(oldName, newName);
	  sql.close();
  }

  public void deleteSyncList( String name ){
	  // The database delete runs even when no list by that name is in memory.
	  SyncList removed = lists.remove(name);
	  if ( removed != null ) unregister( removed );
	  
	  SiSQL sql = SiSQL.getInstance(context);
	  sql.deleteList(name);
	  sql.close();
  }
  
  public Sync getSync() {
		return sync;
	}
}
