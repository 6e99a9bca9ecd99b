/*
 * Shows a list of ItemProxy objects as rows that display each item's parsed toString text, and
 * opens an ObjectView activity for the tapped item. Rows are recycled: a ViewHolder is stored as
 * the row view's tag, and refreshHolder writes the bound position into it. The click listener,
 * attached once per inflated row, reads that position at click time, so a tap opens whatever item
 * the row shows at that moment. An ItemChangedEvent whose item id matches a listed item triggers a
 * full redraw through notifyDataSetChanged.
 */
package com.talnorio.sigmadataentry.activities.objectview.listviews;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.activities.objectview.ObjectView;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;
import com.talnorio.sigmadataentry.eventbus.ItemChangedEvent;
import com.talnorio.sigmadataentry.tools.Bitmaps;
import com.talnorio.sigmadataentry.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class ItemProxyListAdapter<T extends ItemProxy> extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<T> items;
	private float scale = 1;
	private ListView parentView;
	private ItemProxy parentItem;
	private Resources resources; 
	private Handler handler;
	private Bitmap defaultMeter;

	public ItemProxyListAdapter(Context context, List<T> list, ListView parentView, ItemProxy parentItem) {
		this.context = context;
		this.items = list;
		this.parentView = parentView;
		this.parentItem = parentItem;
		this.inflater = LayoutInflater.from(context);
		this.scale = context.getResources().getDisplayMetrics().density;	
		// Uses scale, so it must follow the density assignment: the icon is 32 density-independent
		// pixels square, e.g. 64x64 pixels at density 2.0.
		this.defaultMeter = getListBitmap(R.drawable.metericon);
		this.resources = context.getResources();
	}
	
	/**
	 * Keeps the caller's list reference, so later changes to that list show up after the next
	 * notifyDataSetChanged.
	 */
	public void setItems(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}
	
	public Bitmap getListBitmap(int id) {
		return Bitmaps.loadBitmap(context.getResources(), id, 32.0f*scale, 32.0f*scale);		
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}


	@Override
	public Object getItem(int position) {
		return items.get(position);
	}


	public void clear() {
		// Swaps in a new empty list rather than emptying the current one, so a list handed in
		// through the constructor or setItems keeps its contents.
		this.items = new ArrayList<T>();
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so it changes whenever the list is reordered or replaced.
		return position;
	}

	
	  static class ViewHolder {
		  TextView simpleName;
		  ImageView simpleIcon;
		  /**
		   * -1 marks a holder that has never been bound; refreshHolder treats it as free to bind.
		   */
		  int position = -1;		  
		  View view;
		  
	  }
	  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		  // A new row is inflated only when the list has no recycled view to reuse; otherwise the
		  // existing holder comes back from the tag.
		  if (convertView == null) {
		        convertView = inflater.inflate(R.layout.simple_list_adapter, null);
		        holder = new ViewHolder();
		        holder.simpleName = (TextView)convertView.findViewById(R.id.simpleName);		
		        holder.simpleIcon = (ImageView)convertView.findViewById(R.id.simpleicon);
		        holder.view = convertView;
		        convertView.setTag(holder);
		        
		        final ViewHolder myHolder = holder;
		        holder.view.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			try {
			    			// The position is read when the tap happens, not when the listener is
			    			// created. Any exception while building or starting the intent is only
			    			// logged.
			    			ItemProxy item = items.get(myHolder.position);
			    			
					        Intent viewObject = new Intent(context, ObjectView.class);
					        viewObject.putExtra(ObjectView.ITEM_CLASS, item.getClass().getName());
					        viewObject.putExtra(ObjectView.ITEM_ID, item.getId());
					        
					        // Parent id and class are added only when the adapter was built with a
					        // parent item.
					        if (parentItem != null) {
					        	viewObject.putExtra(ObjectView.ITEM_PARENT_ID, parentItem.getId());
					        	viewObject.putExtra(ObjectView.ITEM_PARENT_CLASS, parentItem.getClass().getName());
					        }
					        context.startActivity(viewObject);
		    			} catch (Throwable e) {
		    				Debug.d(e);
		    			}
		    		}
		        });
		      
		    } else {
		        holder = (ViewHolder) convertView.getTag(); 
		    }

		    ItemProxy item = items.get(position);
		    // Passing forced as true makes refreshHolder rebind on every getView call, even when
		    // the recycled holder held another position.
		    refreshHolder(position, holder, item, true);
			return convertView;
	}

	@Subscribe
	public void handleItemChangedEvent(ItemChangedEvent e) {
		for (T l: items) {
			if (l.getId() == e.getChangedItem().getId()) { 
				notifyDataSetChanged();
				// Stops at the first matching id, so the list is redrawn at most once per event.
				break;
				
			}
		}
	}

	/**
	 * Rebinds when the holder is unbound, already holds this position, or forced is set. With
	 * forced false, a holder bound to position 3 ignores a request for position 5. The holder
	 * itself is the lock, so concurrent refreshes of one row do not interleave.
	 */
	public void refreshHolder(int position, ViewHolder holder, ItemProxy item, boolean forced) {
		synchronized(holder) {
		    if (holder.position == -1 || position == holder.position || forced) {
		       holder.position = position;
		       holder.simpleName.setText(Tools.parseString(item.toString()));
		    }
		}

	}
}
