/*
 * Contract through which the host activity drives a per-item view: it gets the widget, supplies
 * the parent and item, and forwards menu setup, menu selections, activity results, pause and
 * refresh events.
 */
package com.talnorio.sigmadataentry.activities.objectview.views;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;

public interface ObjectViewBase {
    View getView();

    String[] getMenuItems();

    void processMenuItem(MenuItem menuItem);

    void save();

    void setObjects(ItemProxy parent, ItemProxy item);

    void processActivityResult(int request, int result, Intent data);

    boolean processMenuSelection(int featureId, MenuItem item);

    void onPause();

    void refresh();

}
