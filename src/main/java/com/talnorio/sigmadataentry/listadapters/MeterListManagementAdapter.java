/*
 * Backs a ListView with one row per SyncList, showing only the list's name next to a shared inbox
 * icon. The list passed in is used directly, not copied, so changes to it appear after
 * notifyDataSetChanged. getView inflates or reuses a row and hands it to refreshHolder, which
 * writes the row's text and icon.
 */
package com.talnorio.sigmadataentry.listadapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.tools.Bitmaps;
import com.talnorio.sigmadataentry.tools.SyncList;
import com.talnorio.sigmadataentry.utils.Tools;

import java.text.NumberFormat;
import java.util.List;

public class MeterListManagementAdapter extends BaseAdapter  {
	
	/** Holds the views of a single list row */
	static class ViewHolder {
		TextView firstLine;
		TextView secondLine;
		TextView thirdLine; 
		ImageView icon;
		View view;
		int position = -1;
	}

	/** Context of the creator of this adapter */
	private Context context;

	/** List of sync lists that is represented by this adapter */
	private List<SyncList> metersList;
	
	/**
	 * Screen density, which getListBitmap multiplies into pixel sizes.
	 */
	private float scale = 1;

	private NumberFormat nf = NumberFormat.getInstance();

	private Bitmap defaultMeter;

	private Resources resources;

	private LayoutInflater inflater;

	private Handler handler;

	public MeterListManagementAdapter(Context context, List<SyncList> meterLists) {
		this.context = context;
		this.metersList = meterLists;
		this.inflater = LayoutInflater.from(context);

		scale = context.getResources().getDisplayMetrics().density;
		// Loaded once and shared by every row.
		defaultMeter = getListBitmap(R.drawable.ic_menu_inbox,64);

		nf.setMaximumFractionDigits(4);
		nf.setGroupingUsed(true);
		resources = context.getResources();

		handler = new Handler();
	}

	/**
	 * Passes the size times the density as both width and height; for example, 64 at density 1.5
	 * is passed as 96.0 by 96.0.
	 */
	public Bitmap getListBitmap(int resource, int size){
		return Bitmaps.loadBitmap(context.getResources(), resource, size * scale, size * scale);
	}

	public int getCount() {
		return metersList.size();
	}
	
	
	public Object getItem(int i) {
		return metersList.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi=convertView;
		ViewHolder holder;

		// New rows are inflated and their views looked up once. Recycled rows get their holder
		// back from the tag.
		if(convertView==null){
			/** Inflate resource */
			vi = inflater.inflate(R.layout.meter_list_management_adapter, null);

			/**
			 * If it is the first time inflating, define all holder items
			 */
			holder=new ViewHolder();
			holder.firstLine=(TextView)vi.findViewById(R.id.firstLine);				
			holder.secondLine=(TextView)vi.findViewById(R.id.secondLine);
			holder.thirdLine=(TextView)vi.findViewById(R.id.thirdLine);
			holder.icon=(ImageView)vi.findViewById(R.id.icon);
			holder.view = vi;


			vi.setTag(holder);
		}else{
			holder=(ViewHolder)vi.getTag();
		}

		final SyncList list = metersList.get(position);
		/** Refresh the holder to apply data to holder layout */
		refreshHolder(position,holder,list,true);

		/** Return */
		return vi;
	}


	
	/**
	 * With forced as true, the row is always written; without it, only an unbound holder or one at
	 * the same position is written.
	 */
	public void refreshHolder(int position, ViewHolder holder, SyncList list, boolean forced){
		/**
		 * Set all values for the holder
		 */
		synchronized(holder){
			if(holder.position == -1 || position == holder.position || forced){
				holder.position = position;
				holder.firstLine.setText(Tools.parseString(list.getName()));				
				// The second and third lines are cleared so a recycled row keeps no earlier text.
				holder.secondLine.setText("");
				holder.thirdLine.setText("");
				holder.icon.setImageBitmap(defaultMeter);
			}
		}
	}
	

}
