/*
 * Shows one meter: its name, identifier, serial number, commodity image, a map centred on its GPS
 * position, a list of its non-periodic channels and a strip of attached documents. The constructor
 * builds the widgets once, and setObjects fills them and starts two background tasks in parallel:
 * GetData loads channel data into the list adapter, and DocumentGetter refills the documents
 * layout. The add-document menu entry starts the camera writing into tempFile.
 * processActivityResult reads that file back and then either uploads it with SendImage when
 * working online, or attaches it to the item and its offline cache, and reloads the documents.
 * setObjects must run before refresh, because refresh uses the adapter that setObjects creates.
 */
package com.talnorio.sigmadataentry.activities.objectview.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.activities.objectview.ObjectView;
import com.talnorio.sigmadataentry.activities.objectview.listviews.ItemProxyListAdapter;
import com.talnorio.sigmadataentry.activities.objectview.views.commonasync.DocumentGetter;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.proxies.DocumentInformation;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.comms.proxies.NonPeriodicChannel;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.tools.MyTileSource;
import com.talnorio.sigmadataentry.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MeterObjectView implements ObjectViewBase {
    /**
     * Request code passed to startActivityForResult and matched again in processActivityResult to
     * recognise the camera's answer.
     */
    private static final int INTENT_TAKE_PICTURE = 201527;
    private ObjectView context;
    private View view;
    private ImageView meterImageView;
    private TextView meterViewTitle;
    private TextView meterViewId;
    private TextView meterViewSerial;
    private ListView channelsListView;
    private ItemProxyListAdapter<NonPeriodicChannel> adapter;
    private MapView mapView;
    /**
     * Item shown by this view, set in setObjects and used later to attach captured pictures.
     */
    private ItemProxy itemProxy;
    private LinearLayout documentsLayout;
    /**
     * Created on the constructing thread and handed to Tools.showMessage when an upload fails.
     */
    private Handler handler;
    /**
     * Shared between processMenuSelection, which creates it for the camera, and
     * processActivityResult, which reads and deletes it.
     */
    private File tempFile;

    public MeterObjectView(ObjectView context) {
        this.context = context;
        this.handler = new Handler();

        buildGUI();
    }

    public void buildGUI() {
        // Screen density factor, for example 2.0 on a 2x screen, used below to enlarge the map
        // view by that factor.
        float scale = context.getResources().getDisplayMetrics().density;

        view = LayoutInflater.from(context).inflate(R.layout.view_meter, null);
        meterViewTitle = (TextView) view.findViewById(R.id.meterViewTitle);
        meterViewId = (TextView) view.findViewById(R.id.meterViewMeterId);
        meterViewSerial = (TextView) view.findViewById(R.id.meterViewSerialNumber);

        meterImageView = (ImageView) view.findViewById(R.id.imageView1);

        mapView = (MapView) view.findViewById(R.id.mapview);
        documentsLayout = (LinearLayout) view.findViewById(R.id.vertlayoutDocs);

        MyTileSource freemap = MyTileSource.getInstance();
        mapView.setTileSource(freemap);
        mapView.setScaleX(scale);
        mapView.setScaleY(scale);

        // Fixed starting zoom level; setObjects only moves the centre and never changes the zoom.
        mapView.getController().setZoom(15);

        channelsListView = (ListView) view.findViewById(R.id.channelslistview);
        Tools.addEmptyListView(context, "No Items", channelsListView);
    }

    public View getView() {
        return view;
    }

    public void save() {

    }

    @Override
    public void setObjects(ItemProxy parentItem, ItemProxy item) {
        this.itemProxy = item;

        meterViewTitle.setText(item.getName());
        // Casts the item to Meter, so setObjects works only for Meter items and any other type
        // throws ClassCastException.
        meterViewId.setText(context.getResources().getString(R.string.id_) + Tools.tidyString(((Meter)item).getIdentifier()));
        meterViewSerial.setText(context.getResources().getString(R.string.serial_) + Tools.tidyString(((Meter)item).getMeterNumber()));

        Meter m = (Meter) item;
        double lat = m.getGpsLat();
        double lon = m.getGpsLon();

        // Set commodity image
        meterImageView.setImageBitmap(Tools.getCommodityImage(context, m.getCommodity()));

        // A coordinate of exactly 0 on either axis hides the map: for example lat 51.5 and lon 0
        // gives GONE even though the point is valid.
        if (lat != 0 && lon != 0) {
            mapView.getController().setCenter(new GeoPoint(lat, lon));
            mapView.setVisibility(View.VISIBLE);
        } else {
            mapView.setVisibility(View.GONE);
        }

        // A fresh, empty adapter on each call, so channels from an earlier item disappear at once
        // and GetData fills the list later.
        adapter = new ItemProxyListAdapter<NonPeriodicChannel>(context, new ArrayList<NonPeriodicChannel>(), channelsListView, itemProxy);
        channelsListView.setAdapter(adapter);

        GetData getData = new GetData(context, item);
        // THREAD_POOL_EXECUTOR lets this task and the document task below run at the same time
        // instead of one after the other.
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

        DocumentGetter doc = new DocumentGetter(context, item, documentsLayout);
        doc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

    }

    @Override
    public String[] getMenuItems() {
        Resources resources = context.getResources();
        // These titles are the keys that processMenuItem and processMenuSelection compare against,
        // so the strings must stay identical.
        return new String[]{resources.getString(R.string.menu_toggle_flashlight), resources.getString(R.string.menu_add_document)};
    }

    @Override
    public void processMenuItem(MenuItem menuItem) {
        if (menuItem.getTitle().equals(context.getResources().getString(R.string.menu_add_document))) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(android.R.drawable.ic_menu_camera);
        } else if (menuItem.getTitle().equals(context.getResources().getString(R.string.menu_toggle_flashlight))) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_menu_light);
            // The flashlight entry is hidden on devices where Tools reports no flashlight support.
            menuItem.setVisible(Tools.supportsFlashlight(context));
        }
    }

    @Override
    public void onPause() {
        // Turns the flash off and releases the camera whenever the host activity pauses.
        Tools.turnFlashOffAndReleaseCamera(context);
    }

    @Override
    public boolean processMenuSelection(int featureId, MenuItem item) {
        Resources resources = context.getResources();
        String title = item.getTitle().toString();

        if (title.equals(resources.getString(R.string.menu_add_document))) {
            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            tempFile = Tools.makeTempFile(".jpg");

            // EXTRA_OUTPUT makes the camera app write the full picture into tempFile, so
            // processActivityResult reads the file and ignores the returned Intent.
            takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

            context.startActivityForResult(takePictureIntent, INTENT_TAKE_PICTURE);
        } else if (title.equals(resources.getString(R.string.menu_toggle_flashlight))) {
            Tools.toggleFlash(context);
        }

        // Returns false for every selection, including the two handled here.
        return false;
    }

    @Override
    public void processActivityResult(int request, int result, Intent data) {
        if (request == INTENT_TAKE_PICTURE) {
            Debug.d("Received picture");

            // decodeFile returns null if nothing readable was written, for example when the user
            // cancels the camera, which leads to the "No image returned" branch.
            Bitmap image = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
            // The temp file is deleted straight after decoding; from here on only the in-memory
            // bitmap holds the picture.
            tempFile.delete();

            if (image != null) {
                if (State.getInstance().isWorkingOnline()) {
                    SendImage sendImage = new SendImage(context, itemProxy, image);
                    sendImage.execute();
                } else {
                    // Offline path: the picture is attached locally under a timestamp-based file
                    // name with id -1, so it can be shown without the server.
                    itemProxy.addDocument(new DocumentInformation("image/jpeg", Tools.createStreamFromImage(image), Long.toString(System.currentTimeMillis()) + ".jpg", itemProxy, -1));

                    try {
                        itemProxy.storeInOfflineCache(context);
                    } catch (Throwable e) {
                        // A cache write failure is only logged; the document stays attached to the
                        // in-memory item and is still displayed by the reload below.
                        Debug.d(e);
                    }
                    DocumentGetter doc = new DocumentGetter(context, itemProxy, documentsLayout);
                    doc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
            } else {
                Debug.d("No image returned");
            }
        }
    }

    /**
     * Uploads one bitmap for an item while a blocking progress dialog is shown, then reloads the
     * documents strip on success or reports the failure.
     */
    public class SendImage extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progress;
        private Context context;
        private ItemProxy item;
        private Bitmap bitmap;

        public SendImage(Context context, ItemProxy item, Bitmap bitmap) {
            this.context = context;
            this.item = item;
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(context);
            progress.setTitle(context.getString(R.string.sending_image_to_server));
            progress.setMessage(context.getString(R.string.please_wait));
            progress.setCanceledOnTouchOutside(false);
            // Not cancellable, either by back or by touching outside, so the user stays on the
            // dialog until the upload ends.
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Debug.d(context.getString(R.string.converting_image));
                byte[] data = Tools.createStreamFromImage(bitmap);
                Debug.d(context.getString(R.string.sending_image_to_server));

                // Any exception from the conversion or the upload is caught and turned into a
                // false result for onPostExecute.
                Comms.getInstance().addDocumentToItem(State.getInstance().getDatabase(), item, data);
            } catch (Throwable e) {
                Debug.d(e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progress.isShowing()) {
                progress.dismiss();
            }

            if (result) {
                // On success the documents are fetched again so the new upload appears, using the
                // outer view's documentsLayout.
                DocumentGetter doc = new DocumentGetter(context, item, documentsLayout);
                doc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else {
                Tools.showMessage("Failed to upload", "Unable to send message to server - check your connection", handler, context);
            }
        }
    }

    /**
     * Loads the meter's non-periodic channels and fetches channel data for each in the background,
     * then puts them into the outer adapter.
     */
    public class GetData extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progress;
        private Context context;
        private ItemProxy item;
        private List<NonPeriodicChannel> items;

        public GetData(Context context, ItemProxy item) {
            this.context = context;
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(context);
            progress.setTitle("Retrieving data");
            progress.setMessage(context.getString(R.string.please_wait));
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            items = item.getChildItems(NonPeriodicChannel.class, true);

            if (items != null) {
                for (NonPeriodicChannel channel : items) {
                    try {
                        // Failures are logged per channel and the loop goes on, so one failing
                        // channel does not stop data loading for the others.
                        Comms.getInstance().getChannelDataForChannel(channel, State.getInstance().getDatabase());
                    } catch (Throwable e) {
                        Debug.d(e);
                    }
                }
            }

            // The result is always true; onPostExecute does not read it and relies on items being
            // non-null instead.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Clears the adapter before filling it, so a null items list leaves an empty channel
            // list.
            adapter.clear();

            if (items != null) {
                adapter.setItems(items);
            }

            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }

    @Override
    public void refresh() {
        // The adapter is null until setObjects has run.
        adapter.notifyDataSetChanged();
    }
}
