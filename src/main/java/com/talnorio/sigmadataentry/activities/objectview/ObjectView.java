/*
 * Displays one item, and an optional parent, named by class name and id in the launching intent's
 * extras. GetData shows a progress dialog, fetches both through Comms on a background thread, and
 * then on the UI thread asks ViewFactory for an ObjectViewBase matching the item's runtime class.
 * That view's widget is placed in the container and the options menu is rebuilt. Menu items,
 * selections, activity results, resume and pause are all passed to objectView, which stays null
 * until GetData succeeds. If the fetch fails, a message is shown and the activity finishes.
 */
package com.talnorio.sigmadataentry.activities.objectview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.activities.objectview.views.ObjectViewBase;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.comms.rest.exceptions.ItemNotFoundException;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.utils.Tools;

public class ObjectView extends Activity {

    /**
     * Extra keys: the class names are strings, and the ids are ints read with getInt, which yields
     * 0 for a missing key.
     */
    public static final String ITEM_CLASS = "itemClass";
    public static final String ITEM_ID = "itemId";
    public static final String ITEM_PARENT_CLASS = "itemParentClass";
    public static final String ITEM_PARENT_ID = "itemParentId";
    private Handler handler;
    private ItemProxy item;
    private ItemProxy parentItem;
    /**
     * Null until GetData's onPostExecute succeeds, so the lifecycle methods check it before using
     * it.
     */
    private ObjectViewBase objectView;
    private LinearLayout viewContainer;
    private Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.activity_object_view);
        handler = new Handler();
        viewContainer = (LinearLayout)findViewById(R.id.objectViewContainer);
        ObjectView.GetData getData = new GetData(this, savedInstanceState);
        getData.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so that AppState refers to whichever activity is in front.
        AppState.setCurrentContext(this);
        if (objectView != null) {
            // On the first resume the data is usually still loading, so this refresh takes effect
            // only on later returns to the screen.
            objectView.refresh();
        }
    }

    @Override
    protected void onPause() {
        if (objectView != null) {
            objectView.onPause();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // we clear the menu items every time so that there are no duplicates
        menu.clear();

        // the menu items come from the view for the object being viewed
        if (objectView != null) {
            // Each title returned by the view becomes a menu item, and the view then gets that
            // item to configure.
            String[] items = objectView.getMenuItems();
            if (items != null) {
                for (String s : items) {
                    MenuItem menuItem = menu.add(s);
                    objectView.processMenuItem(menuItem);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The view handles the selection first; a false result falls through to the default
        // handling.
        return objectView.processMenuSelection(featureId, item) ? true : super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive before GetData has built the view.
        if (objectView != null) {
            objectView.processActivityResult(requestCode, resultCode, data);
        }
    }

    public class GetData extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private ProgressDialog progress;
        /**
         * Shadows the activity's item field; onPostExecute reads this one, while parentItem is
         * written into the activity's field.
         */
        private ItemProxy item;
        private Bundle extras;

        /**
         * Only the context is kept; it is the activity, and the progress dialog needs it.
         */
        public GetData(Context context, Bundle savedInstanceState) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(context);
            progress.setTitle("Retrieving data");
            progress.setMessage("Please wait");
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Extras are read on the background thread, where the item and its parent are
                // fetched too.
                extras = getIntent().getExtras();
                if (extras != null) {
                    String className = extras.getString(ITEM_CLASS);
                    int id = extras.getInt(ITEM_ID);
                    // retrieve object
                    item = Comms.getInstance().getItemOrCached(className, id);
                    String parentClassName = extras.getString(ITEM_PARENT_CLASS);
                    if (parentClassName != null) {
                        // The parent id is only read when a parent class name is present.
                        int parentId = extras.getInt(ITEM_PARENT_ID);
                        parentItem = Comms.getInstance().getItemOrCached(parentClassName, parentId);
                    }
                }
            } catch (ItemNotFoundException e) {
                // A missing item or parent returns false, which becomes a message and finish().
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the dialog is dismissed before the message is shown and the activity
            // finishes.
            if (! result) {
                if (progress.isShowing()) { progress.dismiss(); }
                Tools.showMessage("Item missing from server", "The item you tried to view no longer exists on the server or has not been synced for offline use", handler, ObjectView.this);
                finish();
            }
            else {
                // The view is chosen from the fetched item's runtime class, not from the class
                // name in the extras.
                objectView = ViewFactory.getViewForClass(ObjectView.this, item.getClass());
                objectView.setObjects(parentItem, item);
                viewContainer.removeAllViews();
                viewContainer.addView(objectView.getView());
                // Makes onPrepareOptionsMenu run again now that objectView exists to supply the
                // menu items.
                invalidateOptionsMenu();
                if (progress.isShowing()) { progress.dismiss(); }
            }
        }
    }

}
