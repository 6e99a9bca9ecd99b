/*
 * Shows the main menu as a grid of icons, each holding a label, a drawable and a Runnable that it
 * runs when its icon or text is tapped. onCreate picks the entries from the online flag in State,
 * and ImageAdapter keeps them and binds them to recycled grid views. The activity and the adapter
 * both register with AppState for SynchronizeStateEvent. The adapter uses those events to add or
 * remove the failed-sync entry on the activity's handler, and onDestroy unregisters both. Logging
 * out while online waits through WaitForSync when a sync is running, then clears online mode and
 * logs out before the login screen opens.
 */
package com.talnorio.sigmadataentry.activities.frontscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.talnorio.sigmadataentry.LoginActivity;
import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.activities.contactdetails.ContactActivity;
import com.talnorio.sigmadataentry.activities.selectmeter.SelectMeter;
import com.talnorio.sigmadataentry.activities.settings.SettingsActivity;
import com.talnorio.sigmadataentry.activities.viewerrors.ViewErrors;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.components.ChooseMeterList;
import com.talnorio.sigmadataentry.components.WaitForSync;
import com.talnorio.sigmadataentry.eventbus.SynchronizeStateEvent;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class FrontScreen extends Activity {
    /**
     * Created in onCreate on the main thread, so everything posted to it runs on the UI thread. It
     * is used by selectMeterList's message and by the adapter's sync-event updates.
     */
    private Handler handler;
    /**
     * Display density read in onCreate, for example 2.0 where one dp spans two pixels; it stays 1
     * until then.
     */
    private float scale = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frontscreen);
        setTitle(R.string.choose_activity);
        scale = getResources().getDisplayMetrics().density;
        ImageAdapter imageAdapter = new ImageAdapter(this);
        if (State.getInstance().isWorkingOnline()) {
            // search is only offered when working online
            imageAdapter.add(1, getString(R.string.search), R.drawable.meter_search, new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(FrontScreen.this, SelectMeter.class));
                }
            });
            // Online and offline modes both open selectMeterList and differ only in the label; the
            // offline case is handled inside selectMeterList.
            imageAdapter.add(ImageAdapter.TAG_DEFAULT, getString(R.string.view_edit_meter_list), R.drawable.ic_menu_inbox, new Runnable() {
                @Override
                public void run() {
                    selectMeterList();
                }
            });
        }
        else {
            imageAdapter.add(ImageAdapter.TAG_DEFAULT, getString(R.string.view_meters), R.drawable.ic_menu_inbox, new Runnable() {
                @Override
                public void run() {
                    selectMeterList();
                }
            });
        }
        // Sync can only be started online, so offline the grid holds no sync entry.
        if (State.getInstance().isWorkingOnline()) {
            imageAdapter.add(ImageAdapter.TAG_SYNC, getString(R.string.synchronize), R.drawable.synchronize, new Runnable() {
                @Override
                public void run() {
                    synchronize();
                }
            });
        }
        // The adapter keeps this entry even when it is hidden, so that later sync events can show
        // it.
        imageAdapter.add(ImageAdapter.TAG_FAIL_LIST, getString(R.string.failed_sync_items), R.drawable.faillist, new Runnable() {
            @Override
            public void run() {
                showFailList();
            }
        });
        imageAdapter.add(ImageAdapter.TAG_DEFAULT, getString(R.string.settings), R.drawable.settings, new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(FrontScreen.this, SettingsActivity.class));
            }
        });
        imageAdapter.add(ImageAdapter.TAG_DEFAULT, getString(R.string.logout), R.drawable.exit, new Runnable() {
            @Override
            public void run() {
                exit();
            }
        });
        imageAdapter.add(ImageAdapter.TAG_DEFAULT, getString(R.string.contact_team), R.drawable.contact_team, new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(FrontScreen.this, ContactActivity.class));
            }
        });

        // Grid order is the order of the add calls above, except for the fail-list entry, which
        // appears only when the adapter allows it.
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(imageAdapter);


        handler = new Handler();

        // Registers the activity's own subscriber; the adapter already registered itself in its
        // constructor.
        AppState.getInstance(this).register(this);
    }

    /**
     * Online, a running sync is handed to WaitForSync together with a Runnable that calls quit;
     * with no sync running, quit is called at once. Offline, the login screen opens without
     * logging out or changing the online flag.
     */
    public void exit() {
        if (State.getInstance().isWorkingOnline()) {
            if (AppState.getInstance(null).getSync().isSynchronising()) {
                WaitForSync ws = new WaitForSync(this);
                ws.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        new Runnable[]{new Runnable() {
                            @Override
                            public void run() {
                                quit();
                            }
                        }
                        }
                );
            }
            else {
                quit();
            }
        }
        else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * Online mode is switched off before the logout call and before the login screen opens.
     */
    private void quit() {
        // switch off online mode
        State.getInstance().setWorkingOnline(false);
        // log the user out
        Comms.getInstance().logout();
        // show login screen
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * triggerSync is called first so that isSynchronising reflects the new run. WaitForSync then
     * gets a Runnable that does nothing, because no follow-up action is needed here.
     */
    public void synchronize() {
        AppState.getInstance(null).getSync().triggerSync();
        if (AppState.getInstance(null).getSync().isSynchronising()) {
            WaitForSync ws = new WaitForSync(this);
            ws.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    new Runnable[]{new Runnable() {
                        @Override
                        public void run() {

                        }
                    }
                    }
            );
        }
    }

    public void showFailList() {
        startActivity(new Intent(this, ViewErrors.class));
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Both this activity and its grid adapter registered in onCreate.
        AppState.getInstance(this).unregister(this);
        // The adapter is read back from the grid because the activity keeps no field for it;
        // without this call it would stay registered with AppState after the activity is gone.
        AppState.getInstance(this).unregister(((GridView) findViewById(R.id.gridview)).getAdapter());
        super.onDestroy();
    }

    @Subscribe
    public void handleSynchronizeStateEvent(SynchronizeStateEvent state) {
        AppState as = AppState.getInstance(getApplicationContext());
        if (as != null) {
            if (state.getState() == SynchronizeStateEvent.STATE_SYNC_COMPLETE_OK) {

            }
            else if (state.getState() == SynchronizeStateEvent.STATE_SYNC_COMPLETE_ERROR) {

            }
        }
    }

    public void selectMeterList() {
        // Only offline mode with zero meter lists shows the message; online, the chooser dialog
        // opens even when no lists exist.
        if (!State.getInstance().isWorkingOnline() && AppState.getInstance(null).getAllLists().size() == 0) {
            Tools.showMessage(getString(R.string.no_lists_setup), getString(R.string.you_need_to_have_created_some_meter_lists_in_online_mode_before_you_can_use_this_screen), handler, this);
        }
        else {
            ChooseMeterList cml = new ChooseMeterList(this);
            cml.show();
        }
    }

    /**
     * Non-static inner class, because it relies on the activity's getLayoutInflater, handler and
     * getApplicationContext.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        public static final int TAG_DEFAULT = 0;
        public static final int TAG_METER_LIST = 1;
        public static final int TAG_SYNC = 2;
        public static final int TAG_FAIL_LIST = 3;
        /**
         * Stored as the view's tag, so a recycled view reaches its children without calling
         * findViewById again.
         */
        class ViewHolder {
            TextView textView;
            ImageView imageView;
            View view;
        }
        class IconHolder {
            int tag;
            String name;
            int icon;
            Runnable toRun;
        }
        /**
         * The entries currently shown. add and the sync-event handler both lock on this list.
         */
        private List<IconHolder> items = new ArrayList<IconHolder>();
        /**
         * Holds the fail-list entry even while it is not in items, so that an error event can put
         * it back; if several are added, the last one wins.
         */
        private IconHolder failedList;
        public ImageAdapter(Context c) {
            mContext = c;
            AppState.getInstance(mContext).register(this);
        }

        /**
         * A TAG_FAIL_LIST entry goes into items only when the sync already has errors. For
         * example, with no errors getCount leaves it out, and failedList still keeps it.
         */
        public void add(int tag, String name, int icon, Runnable toRun) {
            IconHolder ih = new IconHolder();
            ih.name = name;
            ih.icon = icon;
            ih.toRun = toRun;
            ih.tag = tag;
            if (ih.tag == TAG_FAIL_LIST) {
                failedList = ih;
            }
            synchronized (items) {
                if (ih.tag != TAG_FAIL_LIST || AppState.getInstance(mContext).getSync().hasErrors()) {
                    items.add(ih);
                }
            }
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * The position doubles as the id, so ids move when the fail-list entry is added or
         * removed.
         */
        public long getItemId(int position) {
            return position;
        }

        // inflate a grid icon view, or reuse the recycled one
        public View getView(int position, View convertView, ViewGroup parent) {
            IconHolder ih = items.get(position);
            // Inflates a new view and tags it with its holder only when there is no recycled view
            // to reuse.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.gridicon, null);
                TextView textView = (TextView)view.findViewById(R.id.icon_text);
                ImageView imageView = (ImageView)view.findViewById(R.id.icon_image);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.textView = textView;
                viewHolder.imageView = imageView;
                viewHolder.view = view;
                view.setTag(viewHolder);
                convertView = view;
            }
            bindEntry((ViewHolder) convertView.getTag(), ih.name, ih.icon, ih.toRun);
            return convertView;
        }

        /**
         * Listeners are replaced on every bind, so a recycled view always runs the Runnable of the
         * entry it now shows rather than a stale one.
         */
        public void bindEntry(FrontScreen.ImageAdapter.ViewHolder viewHolder, String name, int resId, final Runnable onClick) {
            viewHolder.imageView.setImageResource(resId);
            viewHolder.textView.setText(name);
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClick.run();
                }
            });
            viewHolder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClick.run();
                }
            });
        }

        /**
         * The failed sync items entry is hidden when a sync completes ok and shown when it
         * completes with errors. Other states are ignored, and so are all events when no
         * fail-list entry was ever added.
         */
        @Subscribe
        public void handleSynchronizeStateEvent(SynchronizeStateEvent state) {
            // Events are ignored until a fail-list entry has been added through add.
            AppState as = AppState.getInstance(getApplicationContext());
            if (as != null && failedList != null) {
                // The lock is held only while posting; the posted Runnables change items later on
                // the main thread, after the lock has been released.
                synchronized (items) {
                    if (state.getState() == SynchronizeStateEvent.STATE_SYNC_COMPLETE_OK) {
                        // hide the failed items icon
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The contains check makes repeated OK events harmless, and
                                // notifyDataSetChanged runs only on a real change.
                                if (items.contains(failedList)) {
                                    items.remove(failedList);
                                    ImageAdapter.this.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    else if (state.getState() == SynchronizeStateEvent.STATE_SYNC_COMPLETE_ERROR) {
                        // show the failed items icon
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (! items.contains(failedList)) {
                                    // A re-added entry is appended, so it appears after the
                                    // contact entry instead of in its first position.
                                    items.add(failedList);
                                    ImageAdapter.this.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
