/*
 * Backs a ListView of meters with a case-insensitive filter on meter number, identifier and name,
 * plus an optional row button that adds a meter to a named sync list or removes it. getView fills
 * rows through ViewHolder and refreshHolder, and the first time each meter is shown it queues a
 * detail fetch that a background Timer drains. When an ItemChangedEvent for a Meter arrives, the
 * rows bound to that meter are redrawn through the handler. The visible list and the unfiltered
 * list always change together under the unfiltered list's lock.
 */
package com.talnorio.sigmadataentry.listadapters;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.proxies.NonPeriodicChannel;
import com.talnorio.sigmadataentry.database.SiSQL;
import com.talnorio.sigmadataentry.eventbus.ItemChangedEvent;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.utils.Tools;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedDeque;

public class MeterListAdapter extends BaseAdapter implements Filterable{
	
	/** Holds the views of a single list row */
	static class ViewHolder {
		TextView firstLine;
		TextView secondLine;
		TextView thirdLine; 
		ImageView icon;
		ImageView addButton;
		ProgressBar progress;
		View view;
		/**
		 * Stays -1 until refreshHolder first binds the row. The click listener and the event
		 * handler both read it to find the row's meter.
		 */
		int position = -1;
	}

	/** The SQL storage for this activity */
	private SiSQL sql;
	
	/** Context of the creator of this adapter */
	private Context context;

	/** List of meters that is represented by this adapter */
	private List<Meter> meters;
	
	/** List of meters that were the the underlying meters (allows for filtering) */
	private List<Meter> originalMeters;
	
	private ListView parentView;
	
	private float scale = 1;

	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

	private NumberFormat nf = NumberFormat.getInstance();

	/**
	 * defaultMeter is loaded at 64 and the two buttons at 36. refreshHolder swaps addButton and
	 * delButton depending on whether the meter is already in the sync list.
	 */
	private Bitmap defaultMeter, addButton, delButton;

	/**
	 * When null, the row button is hidden and no sync-list membership is checked.
	 */
	private String editingListName;

	private Resources resources;

	private LayoutInflater inflater;

	/**
	 * Cancelled by notifyDataSetInvalidated, after which no more queued fetches run.
	 */
	private Timer checkUpdateTimer;

	/**
	 * Detail fetches waiting for the timer thread, taken newest first. Rows add to it on the UI
	 * thread while the timer thread drains it, so it is a concurrent deque.
	 */
	private Deque<Runnable> toUpdate = new ConcurrentLinkedDeque<Runnable>();

	/**
	 * Meters whose detail fetch has already been queued, so scrolling back to a row does not queue
	 * it again. Membership depends on Meter's equals and hashCode.
	 */
	private HashSet<Meter> requested = new HashSet<Meter>();

	/**
	 * Created in the constructor, so posted refreshes run on the constructing thread's Looper,
	 * normally the UI thread.
	 */
	private Handler handler;

	/** The resource used to inflate the listview */
	private int meterResource;

	/**
	 * Set only by setShowingSyncList and never reset. While true, a meter removed from the sync
	 * list also leaves this adapter, and non-members hide the row button.
	 */
	private boolean isSyncList = false;

	/**
	 * Every holder getView has ever created. handleItemChangedEvent scans it to find the rows that
	 * show a changed meter.
	 */
	private HashSet<ViewHolder> registeredHolders = new HashSet<ViewHolder>();
	
	/**
	 * Both lists are copies of the argument, so filtering and removal never change the caller's
	 * list.
	 */
	public MeterListAdapter(Context context, List<Meter> meters, ListView parentView, int meterResource, String editingListName) {
		this.context = context;
		this.meters = new ArrayList<Meter>(meters);
		this.originalMeters = new ArrayList<Meter>(meters);
		this.parentView = parentView;
		this.sql = SiSQL.getInstance(context);
		this.editingListName = editingListName;
		this.inflater = LayoutInflater.from(context);

		scale = context.getResources().getDisplayMetrics().density;
		defaultMeter = Tools.getListBitmap(context,R.drawable.metericon, 64);
		addButton = Tools.getListBitmap(context, R.drawable.ic_menu_add_green, 36);
		delButton = Tools.getListBitmap(context, R.drawable.ic_menu_remove_red, 36);

		checkUpdateTimer = new Timer();
		TimerTask update = new TimerTask(){
			public void run(){
				// Each pass empties the deque, taking the newest entry first so rows that have
				// just scrolled into view are fetched before older ones. This runs on the Timer's
				// own thread, which keeps network work off the UI thread.
				while(toUpdate.size() > 0){
					toUpdate.removeLast().run();
				}
			}
		};
		// First run after 1000 ms, then repeated every 250 ms with a fixed delay between runs.
		checkUpdateTimer.schedule(update,1000,250);
		this.meterResource = meterResource;

		nf.setMaximumFractionDigits(4);
		nf.setGroupingUsed(true);
		resources = context.getResources();

		handler = new Handler();
		
		// Registers with AppState, which lets handleItemChangedEvent, marked @Subscribe, receive
		// posted ItemChangedEvents.
		AppState.getInstance(context).register(this);
	}

	/**
	 * Built lazily and only once. getFilter is synchronized so concurrent callers share the same
	 * instance.
	 */
	Filter f = null;
	
	public synchronized Filter getFilter(){
		if(f == null){
			f = new Filter(){
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// With a null constraint, the visible list becomes a copy of originalMeters.
					meters = (List<Meter>) results.values;
					// Android's Filter calls this on the UI thread, so swapping the list and
					// notifying here is done on the thread that draws the rows.
					notifyDataSetChanged();
					
				}
				@Override
				protected FilterResults performFiltering(
						CharSequence constraint) {
					FilterResults results = new FilterResults();
					ArrayList<Meter> filteredMeters = new ArrayList<Meter>();
					// Runs on the filter's thread, so it holds the same lock as remove and insert.
					synchronized(originalMeters){
						// A null constraint shows every meter, as a copy, so that remove and insert
						// still change two separate lists. An empty string also matches every
						// non-null field, through the length check in filter.
						if(constraint == null){
							results.count = originalMeters.size();
							results.values = new ArrayList<Meter>(originalMeters);
						}else{
							// We perform filtering opertation
							String s = constraint.toString().toLowerCase();
							for (int i = 0; i < originalMeters.size(); i++) {
								Meter m = originalMeters.get(i);
								// A meter can match on several fields, but filter adds it only
								// once, and the result keeps the order of originalMeters. For
								// example, "ab" matches meter number "AB12" and name "abc", yet
								// the meter appears a single time.
								filter(s, m.getMeterNumber(), m, filteredMeters);
								filter(s, m.getIdentifier(), m, filteredMeters);
								filter(s, m.getName(), m, filteredMeters);
							}
							results.count = filteredMeters.size();
							results.values = filteredMeters;
						}
					}
					return results;
				}
				
				// A null field never matches, and an empty constraint matches any non-null field.
				private void filter(CharSequence constraint, String value, Meter m, ArrayList<Meter> filteredMeters){
					if(value == null) return;
					if (constraint.length() == 0 || value.toLowerCase().contains(constraint.toString())){
						if(!filteredMeters.contains(m)) filteredMeters.add(m);
                  	}	
				}
			};
		}
		return f;
	}

	public void setShowingSyncList(){
		isSyncList = true;
	}
	
	/**
	 * Removes the item from the visible list and the unfiltered list under the same lock that
	 * performFiltering holds. An absent item leaves a list unchanged.
	 */
	public void remove(Meter item){
		synchronized(originalMeters){
			this.meters.remove(item);
			originalMeters.remove(item);
		}
	}
	
	/**
	 * The same index is used in both lists, so it must lie within 0..size of each. The two lists
	 * differ in size while a filter is applied.
	 */
	public void insert(Meter item, int location){
		synchronized(originalMeters){
			this.meters.add(location,item);
			originalMeters.add(location,item);
		}
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so detail fetches stop for good and any entries
	 * still in toUpdate are never run.
	 */
	public void notifyDataSetInvalidated(){
		if(checkUpdateTimer != null) try{ checkUpdateTimer.cancel(); }catch(Throwable t){}
		super.notifyDataSetInvalidated();
	}
	
	public int getCount() {
		return meters.size();
	}
	
	/**
	 * Returns a copy of the visible list, which is the filtered one if a filter is applied.
	 */
	public List<Meter> getMeters() {
		return new ArrayList<Meter>(meters);
	}
	
	public Object getItem(int i) {
		return meters.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi=convertView;
		ViewHolder holder;

		// New row views are built and wired once here. Recycled views get their holder back from
		// the tag, and their listener stays attached.
		if(convertView==null){
			/** Inflate resource */
			vi = inflater.inflate(meterResource, null);

			/**
			 * If it is the first time inflating, define all holder items
			 */
			holder=new ViewHolder();
			holder.firstLine=(TextView)vi.findViewById(R.id.firstLine);				
			holder.secondLine=(TextView)vi.findViewById(R.id.secondLine);
			holder.thirdLine=(TextView)vi.findViewById(R.id.thirdLine);
			holder.icon=(ImageView)vi.findViewById(R.id.icon);
			holder.addButton=(ImageView)vi.findViewById(R.id.addMeter);
			holder.progress=(ProgressBar)vi.findViewById(R.id.progressBar1);
			holder.view = vi;
			
			registeredHolders.add(holder);

			if(editingListName == null){
				holder.addButton.setVisibility(View.GONE);
			}else{
				holder.addButton.setVisibility(View.VISIBLE);
			}

			// The listener keeps the holder, not a position, so a click uses whatever row
			// refreshHolder has most recently bound to this recycled view.
			final ViewHolder myHolder = holder;
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						final Meter m = meters.get(myHolder.position);  
						ViewPropertyAnimator a = myHolder.view.animate();
						a.setListener(new Animator.AnimatorListener(){
							@Override
							public void onAnimationCancel(Animator animation) {}
							@Override
							public void onAnimationEnd(Animator animation){
								/** When the animation is completed, update the actual list */
								try{
									// Toggles membership: a meter already in the list is removed
									// from the database list, and also from this adapter when it
									// is showing the sync list. Any other meter is added with -1
									// as its position argument.
									if(AppState.getInstance(context).getSyncList(editingListName).contains(m)){
										sql.removeMeter(m,editingListName);
										if(isSyncList) remove(m);
									}else{
										sql.addMeter(m, -1, editingListName);
									}
									// Redraws the rows so refreshHolder picks the matching add or
									// delete bitmap.
									notifyDataSetChanged();
								}catch(Throwable e){
									Debug.d(e);
								}
								/** Reset the view alpha again */
								myHolder.view.setAlpha(1);
							}
							@Override
							public void onAnimationRepeat(Animator animation) {}
							@Override
							public void onAnimationStart(Animator animation) {}
						});
						// Fades the row out; the list change itself happens only in
						// onAnimationEnd.
						a.alpha(0);	
					 }catch(Throwable e){
						 Debug.d(e);
					 }
				}
			});			

			vi.setTag(holder);
		}else{
			holder=(ViewHolder)vi.getTag();
		}

		final Meter meter = meters.get(position);
		// requested is never cleared in this class, so each meter is queued for a fetch at most
		// once during the adapter's lifetime.
		if(!requested.contains(meter)){
			updateDetails(meter,holder,position);	
			requested.add(meter);
		}
		refreshHolder(position,holder,meter,true);

		/** Return */
		return vi;
	}


	
	/**
	 * getView passes forced as true, so the row is always drawn. The event handler passes false,
	 * so it draws only if the holder is unbound or still at the same position. Holding the
	 * holder's lock orders this with the position read in handleItemChangedEvent.
	 */
	public void refreshHolder(int position, ViewHolder holder, Meter meter, boolean forced){
		/**
		 * Set all values for the holder
		 */
		synchronized(holder){
			if(holder.position == -1 || position == holder.position || forced){
				// A null child list counts as zero channels.
				List<NonPeriodicChannel> l = meter.getChildItems(NonPeriodicChannel.class,false);
				int numChannels = 0;
				if(l != null){
					numChannels = l.size();
				}
				String commodityName = meter.getCommodity();
				/** If the commodity is NULL, the meter is not synced yet - therefore get it from local db */
				if(commodityName == null){
					Meter mm = (Meter) sql.storeGetItemProxy(Meter.class, meter.getId(),0L);
					if(mm != null) commodityName = mm.getCommodity();
				}
				holder.position = position;
				holder.firstLine.setText(Tools.parseString(meter.getName())+" "+resources.getQuantityString(R.plurals.numchannels, numChannels, numChannels));
				holder.secondLine.setText(resources.getString(R.string.identifier)+" "+Tools.parseString(meter.getIdentifier()));
				holder.thirdLine.setText(resources.getString(R.string.commodity)+" "+Tools.parseString(commodityName));
			
				Bitmap bmeter = Tools.getCommodityImage(context,commodityName);
				// With no commodity image, the spinner takes the icon's place.
				if(bmeter == null){
					holder.progress.setVisibility(View.VISIBLE);
					holder.icon.setVisibility(View.INVISIBLE);
				}else{
					holder.progress.setVisibility(View.INVISIBLE);
					holder.icon.setVisibility(View.VISIBLE);
				}
				
				// Rows whose meter has no channels are drawn disabled.
				if(numChannels == 0){
					holder.firstLine.setEnabled(false);
					holder.secondLine.setEnabled(false);
					holder.thirdLine.setEnabled(false);
				}else{
					holder.firstLine.setEnabled(true);
					holder.secondLine.setEnabled(true);
					holder.thirdLine.setEnabled(true);
				}
				holder.icon.setImageBitmap(bmeter);
				// The delete bitmap shows only when an editing list exists and contains the meter.
				// Otherwise the add bitmap is used, and in the sync-list view the button is
				// hidden.
				if(editingListName != null && 
						AppState.getInstance(context).getSyncList(editingListName) != null &&
						AppState.getInstance(context).getSyncList(editingListName).contains(meter)){
					holder.addButton.setImageBitmap(delButton);
					holder.addButton.setVisibility(View.VISIBLE);
				}else{
					if(isSyncList) holder.addButton.setVisibility(View.GONE);
					holder.addButton.setImageBitmap(addButton);
				}
			}
		}
	}
	
	/**
	 * Refresh all the data
	 */
	public void refresh(){
		notifyDataSetChanged();
	}

	@Subscribe
	public void handleItemChangedEvent(ItemChangedEvent e){
		// Events for items that are not Meters are ignored.
		if(e.getChangedItem() instanceof Meter){
			final Meter m = (Meter) e.getChangedItem();
			for(final ViewHolder h : registeredHolders){
				synchronized(h){
					final int pos = h.position;
					// Skips unbound holders and positions beyond the current, possibly filtered,
					// list.
					if(pos < meters.size() && pos != -1){
						final Meter met = meters.get(pos);
						// The refresh is posted with forced false. If the holder has been rebound
						// to another position before it runs, refreshHolder writes nothing.
						if(met.getId() == m.getId()) handler.post(new Runnable(){public void run() { refreshHolder(pos, h, met, false); }});
					}
				}
			}
		}
	}	
	
	/**
	 * Only queues the fetch; nothing runs until the timer next drains toUpdate.
	 */
	public void updateDetails(final Meter m, ViewHolder holder, int position){

		Runnable runme = new Runnable(){
			public void run(){
				try{
					m.getChildItems(NonPeriodicChannel.class,true);
					// Every failure is caught here. An uncaught throwable would end the timer
					// thread, which would stop all later fetches; network errors raise a toast,
					// and other errors are logged.
					m.retrieveFully();
				}catch(IOException e){
					try{ Tools.toast(AppState.getCurrentContext(),"Network connection lost: "+e.getMessage()); }catch(Throwable e1){}
				}catch(Throwable e){
					Debug.d(e);
				}
			}
		};
		toUpdate.add(runme);
		
	}

}
