/*
 * Lists sync errors and marks each one red or green, depending on whether the error's item still
 * has an error in the app's current sync. Red rows show the message and exception text and a
 * remove button. The button opens a confirmation dialog that tells the sync to ignore the item,
 * removes the error from this adapter's list and from the sync's list, and then redraws. The list
 * passed in is used directly and changed in place by that removal.
 */
package com.talnorio.sigmadataentry.listadapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.talnorio.sigmadataentry.comms.offline.SyncError;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.tools.Bitmaps;
import com.talnorio.sigmadataentry.utils.Tools;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

public class SyncListAdapter extends BaseAdapter {

	/** Holds the views of a single list row */
	static class ViewHolder {
		TextView firstLine;
		TextView secondLine;
		TextView thirdLine; 
		/**
		 * Hidden when the row is created; refreshHolder shows it only for rows that are still in
		 * error.
		 */
		ImageView removeButton;
		ImageView icon;
		View view;
		/**
		 * Set by refreshHolder; the confirmation dialog reads it when Remove is pressed, not when
		 * the dialog opens.
		 */
		int position = -1;
	}
	
	/** Context of the creator of this adapter */
	private Context context;

	/** List of sync errors that is represented by this adapter */
	private List<SyncError> errors;
	
	private float scale = 1;

	private NumberFormat nf = NumberFormat.getInstance();

	/**
	 * Red icon for rows still in error; okMeter is the green icon for the rest.
	 */
	private Bitmap failedMeter;

	private Resources resources;

	private LayoutInflater inflater;

	private Handler handler;

	private Bitmap okMeter;

	public SyncListAdapter(Context context, List<SyncError> errors) {
		this.context = context;
		this.errors = errors;
		this.inflater = LayoutInflater.from(context);

		scale = context.getResources().getDisplayMetrics().density;
		failedMeter = getListBitmap(R.drawable.ic_menu_inbox_red,64);
		okMeter = getListBitmap(R.drawable.ic_menu_inbox_green,64);

		nf.setMaximumFractionDigits(4);
		nf.setGroupingUsed(true);
		resources = context.getResources();

		handler = new Handler();
	}

	public Bitmap getListBitmap(int resource, int size){
		return Bitmaps.loadBitmap(context.getResources(), resource, size * scale, size * scale);
	}
	
	public int getCount() {
		return errors.size();
	}
	
	
	public Object getItem(int i) {
		return errors.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi=convertView;
		ViewHolder holder;

		if(convertView==null){
			/** Inflate resource */
			vi = inflater.inflate(R.layout.failed_sync_adapter, null);

			/**
			 * If it is the first time inflating, define all holder items
			 */
			holder=new ViewHolder();
			holder.firstLine=(TextView)vi.findViewById(R.id.firstLine);				
			holder.secondLine=(TextView)vi.findViewById(R.id.secondLine);
			holder.thirdLine=(TextView)vi.findViewById(R.id.thirdLine);
			holder.icon=(ImageView)vi.findViewById(R.id.icon);
			holder.removeButton=(ImageView)vi.findViewById(R.id.removeMeter);
			// Hidden until refreshHolder finds the row still in error.
			holder.removeButton.setVisibility(View.GONE);
			holder.view = vi;
			
			final ViewHolder myHolder = holder;
			holder.removeButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					removeItemConfirm(myHolder);
				}
			});
			
			
			vi.setTag(holder);
		}else{
			holder=(ViewHolder)vi.getTag();
		}

		final SyncError error = errors.get(position);
		/** Refresh the holder to apply data to holder layout */
		refreshHolder(position,holder,error,true);

		/** Return */
		return vi;
	}


	/**
	 * The row's error is looked up by holder.position only when Remove is pressed. Cancel just
	 * closes the dialog and changes nothing.
	 */
	public void removeItemConfirm(final ViewHolder holder){
		final AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.setTitle(context.getString(R.string.confirm_removal));
		ad.setMessage(context.getString(R.string.the_changes_to_this_item_will_be_discarded_are_you_sure_you_want_to_do_this_));
		ad.setButton(context.getString(R.string.remove), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// The item to ignore is read before the error is removed, because the removal
				// shifts later errors down and the index would then point at the next one.
				AppState.getInstance(context).getSync().addIgnore(errors.get(holder.position).getChild());
				SyncError removed = errors.remove(holder.position);
				// This adapter may show a copy, so the error, or a later one for the same item, also
				// leaves the sync's own list.
				Iterator<SyncError> current = AppState.getInstance(context).getSync().getErrors().iterator();
				// Removing through the iterator avoids a ConcurrentModificationException. An entry
				// goes if it is the same object as the removed error or has an equal child; a
				// removed error with a null child matches only itself.
				while (current.hasNext()) {
					SyncError error = current.next();
					if (error == removed || (removed.getChild() != null && removed.getChild().equals(error.getChild()))) {
						current.remove();
					}
				}
				// Redraws the rows so the remaining errors move up.
				notifyDataSetChanged();
			}
		});
		ad.setButton2(context.getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				ad.dismiss();
			}
		});
		ad.show();
	}

	
	public void refreshHolder(int position, ViewHolder holder, SyncError error, boolean forced){
		/**
		 * Set all values for the holder
		 */
		synchronized(holder){
			if(holder.position == -1 || position == holder.position || forced){
				holder.position = position;
				
				boolean hasItemAsCurrentError = false;
				// The row is red if any current sync error has a child with the same id. A null
				// child on either side never matches, so an error with no child is always drawn
				// green.
				List<SyncError> currentErrors = AppState.getInstance(context).getSync().getErrors();
				for(SyncError checkError : currentErrors){
					if(error.getChild() != null && checkError.getChild() != null && checkError.getChild().getId() == error.getChild().getId()) hasItemAsCurrentError = true;
				}
				
				if(hasItemAsCurrentError){
					if(error.getChild() != null){
						holder.firstLine.setText(Tools.parseString(error.getChild().getName()));				
					}else{
						// Text shown when an error in the current sync has no child item.
						holder.firstLine.setText("Unknown item (possibly serialUID changed)");				
					}
					holder.secondLine.setText(Tools.parseString(error.getMessage()));
					// Red rows show the exception's own message on the third line.
					holder.thirdLine.setText(error.getException().getMessage());
					holder.icon.setImageBitmap(failedMeter);
					holder.removeButton.setVisibility(View.VISIBLE);
				}else{
					if(error.getChild() != null){
						holder.firstLine.setText(Tools.parseString(error.getChild().getName()));				
					}else{
						holder.firstLine.setText(error.getMessage());				
					}
					holder.secondLine.setText("");
					holder.thirdLine.setText("");
					holder.icon.setImageBitmap(okMeter);
					holder.removeButton.setVisibility(View.GONE);
				}
			}
		}
	}
	

}
