package com.talnorio.sigmadataentry.comms.offline;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.eventbus.Subscribe;
import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.proxies.Channel;
import com.talnorio.sigmadataentry.comms.proxies.DocumentInformation;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.proxies.NonPeriodicChannel;
import com.talnorio.sigmadataentry.comms.proxies.Reading;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.comms.rest.exceptions.ItemNotFoundException;
import com.talnorio.sigmadataentry.database.SiSQL;
import com.talnorio.sigmadataentry.eventbus.ItemChangedEvent;
import com.talnorio.sigmadataentry.eventbus.SynchronizeResultEvent;
import com.talnorio.sigmadataentry.eventbus.SynchronizeStateEvent;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.tools.SyncList;
import com.talnorio.sigmadataentry.utils.Tools;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Sync continually attempts to synchronize changes back to the server and pull the items down again while working online.
 */
public class Sync {

	private SyncThread syncThread;
	private Context context;
	private boolean isSyncing = false;
	private List<ItemProxy> ignoreChanges;
	private List<SyncError> syncErrors;
	private boolean abandonChanges = false;
	private boolean triggerSync = false;
	/**
	 * 100 means idle; it is reset to 100 after every pass that synced.
	 */
	private int progress = 100;
	private NumberFormat nf;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public Sync(Context context) {

		this.context = context;
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);

		ignoreChanges = new ArrayList<ItemProxy>();
		syncErrors = new ArrayList<SyncError>();

		Tools.deferredRegistration(context, this);
	}

	public synchronized void beginSync() {

		if (State.getInstance().isWorkingOnline()) {
			// kick off the sync thread.
			if (syncThread == null) {
				syncThread = new SyncThread();
				syncThread.start();
			} else {
				// Moving every list's generation away from its synced generation makes the running
				// thread sync them all on its next pass. Offline calls do nothing.
				List<SyncList> lists = AppState.getInstance(context).getAllLists();
				for (SyncList list : lists) {
					list.incGen();
				}
			}
		}
	}

	public boolean isSynchronising() {
		// A requested sync counts as syncing before the thread picks it up.
		return isSyncing || triggerSync;
	}

	public boolean isSynchronisingInProgress() {
		return isSyncing;
	}

	public int getProgress() {
		return progress;
	}

	public String getProgressAsString() {
		return nf.format(progress) + "%";
	}

	public boolean hasItems() {
		SiSQL siSQL = SiSQL.getInstance(context);
		return siSQL.hasItemsInObjectSync();
	}

	/**
	 * Add an ItemProxy to be ignored when synchronizing.
	 * 
	 * @param itemProxy
	 */
	public void addIgnore(ItemProxy itemProxy) {
		// Changes on ignored items stay unsent until an upload finishes with no errors, which
		// empties this list.
		ignoreChanges.add(itemProxy);
	}

	/**
	 * An item has been changed so flag us as dirty.
	 * 
	 * @param itemChangedEvent
	 */
	@Subscribe
	public void handleItemChangedEvent(ItemChangedEvent itemChangedEvent) {
		// Only user edits mark the store dirty.
		if (itemChangedEvent.getChangeType() == ItemChangedEvent.CHANGE_TYPE_ITEM_EDITED) {
			setHasDirtyItems(true);
		}
	}

	public boolean hasDirtyItems() {

		String val = SiSQL.getInstance(context).getValue(SiSQL.MISC_IS_DIRTY);
		if (val == null) {
			return false;
		}

		// The flag is stored as text; any value containing "true" counts as dirty.
		return val.contains(Boolean.toString(true));
	}

	private void setHasDirtyItems(boolean dirty) {

		SiSQL.getInstance(context).setValue(SiSQL.MISC_IS_DIRTY, Boolean.toString(dirty));

	}

	/**
	 * Add the specified error to the list of errors.
	 * 
	 * @param se
	 */
	public void addError(SyncError se) {
		syncErrors.add(se);
	}

	/**
	 * Don't synchronize items back to server.
	 */
	public void abandonChanges() {
		abandonChanges = true;
	}

	/**
	 * Synchronize again from server. Like beginSync, offline calls do nothing: no pass would pick
	 * the request up, and it would count as a running sync.
	 */
	public void triggerSync() {
		if (State.getInstance().isWorkingOnline()) {
			triggerSync = true;
		}
	}

	/**
	 * Clear all errors in the error list.
	 */
	public void clearErrors() {
		syncErrors.clear();

	}

	/**
	 * Return the list of errors.
	 * 
	 * @return
	 */
	public List<SyncError> getErrors() {
		// This is the live list, not a copy.
		return syncErrors;
	}

	/**
	 * Returns true if there any errors.
	 * 
	 * @return
	 */
	public boolean hasErrors() {
		return syncErrors.size() > 0;
	}

	/**
	 * Background thread that runs the synchronization of all sync lists.
	 */
	public class SyncThread extends Thread {

		private boolean stop = false;

		/**
		 * Constructor
		 */
		public SyncThread() {
			// name the thread
			super("Sync Thread");
		}

		public void stopNow() {
			stop = true;

		}

		public void run() {
			SiSQL siSQL = SiSQL.getInstance(context);
			Resources resources = context.getResources();

			// continuously process events as they see fit
			while (!stop) {
				// Copied so the pass iterates a fixed snapshot of the lists.
				List<SyncList> lists = new ArrayList<SyncList>(AppState.getInstance(context).getAllLists());
				// With no lists, old errors and any pending trigger are dropped.
				if (lists.size() == 0) {
					clearErrors();
					triggerSync = false;
				}

				// State here would resolve to Thread.State, so the comms State is named in full
				if (com.talnorio.sigmadataentry.comms.State.getInstance().isWorkingOnline() && com.talnorio.sigmadataentry.comms.State.getInstance().getDatabase() != null) {

					// process the dirty lists
					for (SyncList list : lists) {

						// triggerSync is cleared below, so a trigger forces only the first list in
						// the pass. Other lists sync only when their generation has moved and the
						// error list is empty, so an error left by one list holds back the rest.
						if ((triggerSync) || (list.getSyncedGeneration() != list.getGeneration() && com.talnorio.sigmadataentry.comms.State.getInstance().isWorkingOnline() && syncErrors.size() == 0)) {

							// items have changed since last sync (or first), so
							// synchronise.
							isSyncing = true;
							triggerSync = false;
							// Each list that syncs starts with an empty error list, discarding
							// errors recorded before it.
							clearErrors();
							AppState.getInstance(null).post(new SynchronizeStateEvent(SynchronizeStateEvent.STATE_SYNCRHONISING, "Syncronizing items to database", 0));

							// do our sync

							List<Meter> meters = list.getMeters();
							try {
								if (!abandonChanges && meters != null && meters.size() > 0) {

									// Upload fills 0-33%: meter 5 of 10 gives 50 * 0.33 = 16.5,
									// shown as 16. Ignored meters are not counted, so this can
									// stop short of 33.
									int total = meters.size();
									int count = 0;
									for (Meter m : meters) {
										if (ignoreChanges.contains(m)) {
											continue;
										}

										// dont allow integer division.
										progress = calcProgress(count, total, 33, 0);

										if (!com.talnorio.sigmadataentry.comms.State.getInstance().isWorkingOnline()) {
											break;
										}

										try {
											// flush changes for this item.

											List<DocumentInformation> infs = m.getDocuments();
											for (DocumentInformation inf : infs) {
												Comms.getInstance().addDocumentToItem(com.talnorio.sigmadataentry.comms.State.getInstance().getDatabase(), m, inf.getData());
											}

											List<NonPeriodicChannel> ciList = m.getChildItems(NonPeriodicChannel.class, false);
											boolean isError = false;
											for (ItemProxy ci : ciList) {
												if (!com.talnorio.sigmadataentry.comms.State.getInstance().isWorkingOnline()) {
													break;
												}

												if (ignoreChanges.contains(ci)) {
													continue;
												}

												// If the channel has a new reading on it
												// that needs to be commited then commit it.
												try {
													Channel chan = (Channel) ci;
													Reading r = chan.getNewReading();
													if (r != null) {
														Comms.getInstance().addReadingToChannel(com.talnorio.sigmadataentry.comms.State.getInstance().getDatabase(), chan, r, null);
													}
													// Reached only when the commit did not throw, so a
													// failed reading stays pending on the channel.
													chan.setNewReading(null);
													ci.setHasUserEditedData(false);
												} catch (Throwable t) {
													// Keeps the meter's user-edited flag set, since any
													// channel failure skips the meter flush below.
													isError = true;
													addError(new SyncError(t, m, ci, resources.getString(R.string.error_when_comitting), list));
													Debug.d(t);
												}

												AppState.getInstance(null).post(new SynchronizeStateEvent(SynchronizeStateEvent.STATE_SYNCRHONISING, "Synchronizing with database - " + progress + "%", progress));
											}
											// if an error during updating the channels don't
											// flush the meter.
											if (!isError) {
												m.setHasUserEditedData(false);
											}

											// make sure the meter in the database has the changes
											m.refreshFully();

										} catch (ItemNotFoundException infe) {
											// nothing on the server so delete this object.
											siSQL.removeMeter(m, list.getName());
										} catch (Throwable t) {
											// The meter is stored as the child so tapping the
											// error opens the meter itself.
											addError(new SyncError(t, null, m, resources.getString(R.string.error_when_comitting), list));
											Debug.d(t);
										}
										count++;
									}
								}

								// abandonChanges skips the upload for one list only, the first one
								// synced after it is set.
								abandonChanges = false;

								// stop here when offline or when committing failed
								if (!com.talnorio.sigmadataentry.comms.State.getInstance().isWorkingOnline() || syncErrors.size() > 0) {
									Debug.d("Aborting sync:" + com.talnorio.sigmadataentry.comms.State.getInstance().isWorkingOnline() + "  " + syncErrors.size());
									// Skips the download and leaves the synced generation behind,
									// so this list is picked up again on a later pass.
									continue;
								}

								/*
								 * Changes are committed, so clear the ignore list and the dirty flag.
								 */
								ignoreChanges.clear();
								// The ignore list and dirty flag are cleared only after an upload
								// that ended online with no errors.
								setHasDirtyItems(false);

								// pull items down again
								if (meters != null && meters.size() > 0) {
									int i = 0;
									// Download fills 33-100%: meter 5 of 10 gives 33 + 0.5 * 67 =
									// 66.5, shown as 66. The value only reaches 100 when the pass
									// ends.
									for (i = 0; i < meters.size(); i++) {
										// A meter the server no longer has is removed locally; any
										// other meter-level failure falls to the outer catch and
										// ends this list.
										try {
											Meter meter = meters.get(i);
											Debug.d("Synchronizing meter:" + meter.getName() + "  " + meter.getId());
											meter.refreshFully();
											Debug.d("Meter synchronized:" + meter.getName() + "  " + meter.getId());

											progress = calcProgress(i, meters.size(), 100, 33);

											// Breaking out here still marks the list as synced
											// below.
											if (!com.talnorio.sigmadataentry.comms.State.getInstance().isWorkingOnline()) {
												break;
											}

											Debug.d("Synchronizing docs on meter:" + meter.getName() + "  " + meter.getId());
											List<DocumentInformation> docs = Comms.getInstance().getDocumentsForItem(meter, com.talnorio.sigmadataentry.comms.State.getInstance().getDatabase());
											Debug.d("Docs synchronized:" + docs);
											siSQL.storePutItemProxy(meter);

											Debug.d("Synchronizing channels on meter:" + meter.getName() + "  " + meter.getId());
											List<NonPeriodicChannel> c = meter.getChildItems(NonPeriodicChannel.class, true);
											Debug.d("Channels synchronizedr:" + c.size());
											for (ItemProxy ci : c) {
												try {

													// make sure the channel in the database has the changes
													ci.refreshFully();

													Channel chan = (Channel) ci;
													Debug.d("Synchronizing channels data for channel:" + chan.getName() + "  " + chan.getId() + "  " + chan.getChannelID());
													Comms.getInstance().getChannelDataForChannel(chan, com.talnorio.sigmadataentry.comms.State.getInstance().getDatabase());
													Debug.d("Channel data synchronized:" + chan.getReadings().size());
													siSQL.storePutItemProxy(ci);
												} catch (ItemNotFoundException infe) {
													// channel is no longer on the server, skip it.
												} catch (Throwable t) {
													addError(new SyncError(t, meter, ci, resources.getString(R.string.error_when_downloading), list));
													Debug.d(t);
												}

											}

										} catch (ItemNotFoundException infe) {
											// nothing on the server so delete this object.
											siSQL.removeMeter(meters.get(i), list.getName());
										}
									}

								}

								// update flag so we don't need to constantly sync
								list.setSyncedGeneration(list.getGeneration());

							} catch (Throwable t) {
								// error whilst getting items, so abort sync of this list.
								addError(new SyncError(t, null, null, resources.getString(R.string.error_when_downloading), list));
								Debug.d(t);
							}
						}
					}

					// send on some messages to anyone listening
					if (isSyncing) {
						// Runs once after any pass in which a list synced.
						isSyncing = false;
						triggerSync = false;
						progress = 100;
						if (getErrors().size() > 0) {
							AppState.getInstance(context).post(new SynchronizeStateEvent(SynchronizeStateEvent.STATE_SYNC_COMPLETE_ERROR, getErrors().size() + " errors during last sync - Tap to view", 100));
						} else {
							AppState.getInstance(context).post(new SynchronizeStateEvent(SynchronizeStateEvent.STATE_SYNC_COMPLETE_OK, "Last sync with server completed ok", 100));
						}
						AppState.getInstance(context).post(new SynchronizeResultEvent(syncErrors.size() > 0 ? SynchronizeResultEvent.RESULT_HAS_ERRORS : SynchronizeResultEvent.RESULT_COMPLETED_OK));

						// expire any old items in the cache
						siSQL.expireOldCacheItems();

					}
				}

				// Requests from beginSync or triggerSync wait up to this long before the thread
				// sees them.
				try {
					Thread.sleep(500);
				} catch (Throwable t) {
				}

			}
		}
	}

	/**
	 * Returns offset + count/total * (100 - offset) * totalRange / 100, truncated. Callers pass
	 * total > 0; a zero total would give NaN or infinity.
	 */
	public int calcProgress(float count, float total, float totalRange, float offset) {
		float p = (count / total) * (100 - offset);
		p *= (totalRange / 100);
		p += offset;
		return (int) p;
	}
}
