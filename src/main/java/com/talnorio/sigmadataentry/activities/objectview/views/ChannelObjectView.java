/*
 * Builds and drives the screen for a single Channel whose parent is a Meter. setObjects stores
 * both items and starts two background tasks: GetData loads the channel and its readings, then
 * draws a time chart and the last and pending readings, and DocumentGetter fills the documents
 * area. Tapping the new-reading field or its icon opens EditReadDialog. When the dialog accepts a
 * reading, it is either sent through SendData when working online or kept in the offline cache.
 * SendData clears the pending reading and reloads through GetData on success. If server validation
 * fails, it offers an override whose password hash is sent back through a fresh SendData.
 * setObjects must run before any dialog or change event, because those cast and read itemProxy and
 * parentItem.
 */
package com.talnorio.sigmadataentry.activities.objectview.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.activities.objectview.ObjectView;
import com.talnorio.sigmadataentry.activities.objectview.views.commonasync.DocumentGetter;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.proxies.Channel;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.proxies.Reading;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.comms.rest.exceptions.ValidatorFailedException;
import com.talnorio.sigmadataentry.components.EditReadDialog;
import com.talnorio.sigmadataentry.components.OverrideValidatorDialog;
import com.talnorio.sigmadataentry.eventbus.ItemChangedEvent;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.utils.Tools;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChannelObjectView implements ObjectViewBase {
	private ObjectView context;
	private View view;
	private ItemProxy itemProxy;
	private TextView lastReading;
	private TextView currentReading;
	private TextView lastTime;
	private TextView currentTime;
	private GraphicalView chartView;
	private LinearLayout chartViewLayout;
	private NumberFormat nf;
	private SimpleDateFormat sdf;
	private TextView channelViewTitle;
	private TextView channelViewId;
	private ImageView channelImageView;
	private ImageView newReadingImage;
	private LinearLayout documentsLayout;
	private float scale = 1;
	private Handler handler;
	private ItemProxy parentItem;


	public ChannelObjectView(ObjectView c) {
		this.context = c;
		// Screen density, used to scale the chart's line width and label size.
		this.scale = context.getResources().getDisplayMetrics().density;	
		
		nf = NumberFormat.getInstance();
		// Displayed reading values are rounded to at most three decimals, e.g. 12.34567 shows as
		// 12.346.
		nf.setMaximumFractionDigits(3);
		sdf = new SimpleDateFormat("HH:mm dd/MMM/yyyy");
		
		buildGUI();	
		
		AppState.getInstance(context).register(this);	
		// Created after buildGUI. The runnables built there read this field only when they run, so
		// the later assignment is still visible to them.
		this.handler = new Handler();
	}	
	
	public void buildGUI() {
		this.view = LayoutInflater.from(context).inflate(R.layout.view_channel, null);
		
		lastReading = (TextView)view.findViewById(R.id.lastReadingEdit);
		currentReading = (TextView)view.findViewById(R.id.newReadingEdit);
		lastTime = (TextView)view.findViewById(R.id.lastReadingTime);
		currentTime = (TextView)view.findViewById(R.id.newReadingTime);
		channelViewTitle = (TextView)view.findViewById(R.id.channelViewTitle);
		channelViewId = (TextView)view.findViewById(R.id.channelViewId);
		channelImageView = (ImageView)view.findViewById(R.id.channelIcon);
		newReadingImage = (ImageView)view.findViewById(R.id.newReadingImage);
		documentsLayout = (LinearLayout)view.findViewById(R.id.vertlayout2);
		chartViewLayout = (LinearLayout)view.findViewById(R.id.channelGraph);

		// Runs after the edit dialog accepts a reading. Online, it sends the reading through
		// SendData; offline, it stores the item in the offline cache and shows any failure.
		final Runnable callback = new Runnable() {

			@Override
			public void run() {
				// Online or offline is checked when the dialog finishes, not when the screen was
				// built.
				if (State.getInstance().isWorkingOnline()) {
					handler.post(new Runnable() {
	
						@Override
						public void run() {
							// The first send carries no validator override; an override hash
							// appears only on the resend after a validation failure.
							SendData send = new SendData(context, (Channel)itemProxy, null);
							send.execute();					
						}
						
					});
				} else 
					try {
						itemProxy.storeInOfflineCache(context);
					} catch(Throwable e) {
						Debug.d(e);
						Tools.showMessage("Error", String.valueOf(e.getMessage()), handler, context);
					}
			}
		};

		// When the edit dialog reports failure, the field is redrawn from the channel's stored new
		// reading, or cleared if there is none.
		final Runnable callbackFailed = new Runnable() {

			@Override
			public void run() {
				updateCurrentReading();
			}
		};

		currentReading.setHintTextColor(Color.rgb(110,110,110));
		
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				// Casts assume itemProxy is a Channel and parentItem a Meter, which setObjects
				// must already have set.
				EditReadDialog erd = new EditReadDialog(context, handler, (Channel)itemProxy, (Meter)parentItem, callback, callbackFailed);
				erd.show();
			}
		};
		
		currentReading.setOnClickListener(ocl);
		newReadingImage.setOnClickListener(ocl);
	}
	

	/**
	 * Builds a fresh chart on every call and replaces whatever chart view the layout held. A null
	 * readings list gives an empty series. Points go in list order, each placed at a Date built
	 * from the reading's occurrence value, read as milliseconds.
	 */
	public void doChart() {
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(Color.argb(255, 0, 116, 160));
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillBelowLine(true);
		r.setLineWidth(1.0f * scale);
		r.setFillBelowLineColor(Color.argb(160, 0, 118, 255));
		r.setFillPoints(true);		

		Channel channel = (Channel)itemProxy;

		TimeSeries timeSeries = new TimeSeries(this.context.getString(R.string.value));

		List<Reading> readings = channel.getReadings();
		if (readings != null) {
			for (Reading reading: readings) {				
				timeSeries.add(new Date(reading.getOccurance()), reading.getValue());			
			}
		}

		XYMultipleSeriesDataset xyds = new XYMultipleSeriesDataset();
		xyds.addSeries(timeSeries);
		XYMultipleSeriesRenderer xyrnd = new XYMultipleSeriesRenderer();
		xyrnd.addSeriesRenderer(r);		
		// Alpha 0 makes the chart margins transparent, so the layout's background shows through.
		xyrnd.setMarginsColor(Color.argb(0, 255, 255, 255));
		xyrnd.setPanEnabled(false, false);
		xyrnd.setZoomEnabled(false);
		xyrnd.setLabelsTextSize(10.0f*scale);
		xyrnd.setLabelsColor(Color.BLACK);
		xyrnd.setAxesColor(Color.BLACK);
		xyrnd.setGridColor(Color.DKGRAY);	
		
		// The pattern sets the date format of the x-axis labels.
		this.chartView = ChartFactory.getTimeChartView(context, xyds, xyrnd, "dd/MMM/yy");		
		this.chartView.setBackgroundColor(Color.argb(0, 255, 255, 255));
		this.chartViewLayout.removeAllViews();
		this.chartViewLayout.addView(this.chartView);		
	}
	
	@Override
	public View getView() {
		return this.view;
	}

	@Override
	public void save() {

	}

	@Override
	public void setObjects(ItemProxy parentItem, ItemProxy item) {
		this.itemProxy = item;
		this.parentItem = parentItem;
		
		// The commodity icon comes from the parent, so the parent must be a Meter.
		channelImageView.setImageBitmap(Tools.getCommodityImage(context, ((Meter)parentItem).getCommodity()));
		
		GetData getData = new GetData(context, item);
		// Running on the thread pool lets GetData and DocumentGetter run at the same time instead
		// of queuing behind each other on the serial executor.
		getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);		
		
		DocumentGetter doc = new DocumentGetter(context, item, documentsLayout);		
		doc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
	}


	
	@Override
	public void processMenuItem(MenuItem menuItem) {
		  // Only the flashlight entry is changed: it is pinned to the action bar and shown only on
		  // devices that support a flashlight.
		  if (menuItem.getTitle().equals(context.getResources().getString(R.string.menu_toggle_flashlight))) {
		        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        menuItem.setIcon(R.drawable.ic_menu_light);
		        menuItem.setVisible(Tools.supportsFlashlight(context));
		    }		
	}


	@Override
	public void onPause() {
		// Turns the flash off and releases the camera whenever the screen pauses.
		Tools.turnFlashOffAndReleaseCamera(context);
	}
	
	@Subscribe
	public void handleItemChangedEvent(ItemChangedEvent e) {
		if (e.getChangedItem() instanceof Channel) {
			// Only changes to this same channel refresh the field; events for other items are
			// ignored.
			if (e.getChangedItem().getId() == itemProxy.getId()) {
				updateCurrentReading();
			}
		}
	}
	
	public void updateCurrentReading() {
		// Posting to the handler moves the text updates onto the thread that built this view, so
		// event-bus and dialog callbacks can call this from anywhere.
		handler.post(new Runnable() {

			@Override
			public void run() {
				Reading newReadingR = ((Channel)itemProxy).getNewReading();		
				if (newReadingR != null) {		
					currentReading.setText(nf.format(newReadingR.getValue()));
					currentTime.setText(sdf.format(new Date(newReadingR.getOccurance())));
				} else {
					currentReading.setText("");
					currentTime.setText("");					
				}
				
			}
			
		});
	}

	public class GetData extends AsyncTask<Void, Void, Boolean>  {
		private Context context;
		private ItemProxy item;
		private ProgressDialog progress;
		private List<ItemProxy> items;

		public GetData(Context context, ItemProxy item) {
			this.context = context;
			this.item = item;
		}

		
		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(this.context);
			progress.setTitle(context.getString(R.string.retrieving_data));
			progress.setMessage(context.getString(R.string.please_wait));
			progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;

			// A failed retrieval is only printed and still returns true, so onPostExecute redraws
			// from whatever data the channel already holds.
			try {
				item.retrieveFully();
				Channel channel = (Channel)item;
				Comms.getInstance().getChannelDataForChannel(channel, State.getInstance().getDatabase());
				result = true;
			} catch (Throwable e) {
				e.printStackTrace();
				result = true;
			}
			return result;
		}
		
		@Override 
		protected void onPostExecute(Boolean param) {
			Channel channel = (Channel)item;
			doChart();

			List<Reading> readings = channel.getReadings();
			if (readings != null && readings.size() > 0) {
				// The final element of the readings list is shown as the last reading; an empty or
				// missing list shows a dash.
				Reading lastReadingR = readings.get(readings.size()-1);
				lastReading.setText(nf.format(lastReadingR.getValue()));
				lastTime.setText(sdf.format(new Date(lastReadingR.getOccurance())));	
			} 
			else {
				lastReading.setText("-");
				lastTime.setText("");
			}

			updateCurrentReading();
			
			channelViewId.setText(context.getResources().getString(R.string.id_)+channel.getChannelID());
			channelViewTitle.setText(channel.getName());
			
			// Dismisses only a dialog that is still showing, so a dialog already closed is left
			// alone.
			if (progress.isShowing())
				progress.dismiss();
		
		}
		
		
	}

	
	public class SendData extends AsyncTask<Void, Void, Boolean>  {
		private Context context;
		private ItemProxy item;
		private ProgressDialog progress;
		/**
		 * Null on the first attempt; after a validation override it holds the hash taken from the
		 * override dialog.
		 */
		private String validatorOverride;

		public SendData(Context context, ItemProxy item, String passwordHash) {
			this.context = context;
			this.item = item;
			this.validatorOverride = passwordHash;
		}

		
		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(this.context);
			progress.setTitle(context.getString(R.string.sending_new_reading_to_server));
			progress.setMessage(context.getString(R.string.please_wait));
			progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			final Channel channel = (Channel)item;
			try {
				Comms.getInstance().addReadingToChannel(State.getInstance().getDatabase(), channel, channel.getNewReading(), validatorOverride);
				// The pending reading is cleared only after the server call returns without
				// throwing. The reload is posted to the handler so the new GetData is started from
				// the handler's thread.
				channel.setNewReading(null);
				handler.post(new Runnable() {

					@Override
					public void run() {
						GetData getData = new GetData(context, channel);
						getData.execute();					
					}
					
				});
			} catch (final ValidatorFailedException e) {
				// A validation failure asks whether to override. Cancel discards the pending
				// reading and blanks the field. Override opens a password dialog whose completion
				// starts a new SendData carrying its hash, repeating this path if validation fails
				// again.
				handler.post(new Runnable() {

					@Override
					public void run() {
						final OverrideValidatorDialog overrideDialog = new OverrideValidatorDialog(context, handler);									
						
						final Runnable onCancel = new Runnable() {

							@Override
							public void run() {
								handler.post(new Runnable() {

									@Override
									public void run() {
										((Channel)itemProxy).setNewReading(null);
										updateCurrentReading();
									}
									
								});
							}
							
						};
						
						final Runnable okRunnable = new Runnable() {
							@Override
							public void run() {
								Runnable onComplete = new Runnable() {

									@Override
									public void run() {
										handler.post(new Runnable() {
											@Override
											public void run() {
												String passwordHash = overrideDialog.getPasswordHash();
												SendData send = new SendData(context, (Channel)itemProxy, passwordHash);
												send.execute();
											}
										});
									}
									
								};
								overrideDialog.setOnComplete(onComplete);
								overrideDialog.setOnCancel(onCancel);
								overrideDialog.show();
							}
						};
						
						Tools.showOptionMessage(context.getString(R.string.validation_failed), e.getMessage(), handler, context, 
								context.getString(R.string.override), context.getString(R.string.cancel), okRunnable, onCancel);
					}						
				});
				// The false result is unused: onPostExecute only closes the progress dialog,
				// whatever the outcome.
				return false;
			} catch (final Throwable e) {
				// Any other error is logged and shown to the user; the pending reading is kept,
				// because the clearing step was never reached.
				Debug.d(e);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Tools.showMessage("Error", e.getMessage(), handler, context);
					}
				});
			}

			return true;
		}

		
		@Override 
		protected void onPostExecute(Boolean result) {			
			if (progress.isShowing())
				progress.dismiss();
		
		}
		
		
	}
	

	@Override
	public String[] getMenuItems() {
	  Resources resources = context.getResources(); 
      // This view offers exactly one menu entry, the flashlight toggle.
      return new String[] { resources.getString(R.string.menu_toggle_flashlight)};	
	}

	@Override
	public boolean processMenuSelection(int featureId, MenuItem item) {
	  Resources resources = context.getResources();
      String title = item.getTitle().toString(); 
	
      if (title.equals(resources.getString(R.string.menu_toggle_flashlight))) 
    	  Tools.toggleFlash(context);
      
      // Returns false even after toggling the flash.
      return false;
	}

	@Override
	public void processActivityResult(int request, int result, Intent data) {
	
	}

	@Override
	public void refresh() {
		// Refresh redraws only the pending reading; the chart and last reading stay until GetData
		// runs again.
		updateCurrentReading();
	}

}
