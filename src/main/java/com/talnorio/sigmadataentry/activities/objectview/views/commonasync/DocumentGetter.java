/*
 * Loads the documents of one item and shows each one as a tappable thumbnail in a given layout.
 * onPreExecute clears the layout and puts a spinner in it. doInBackground merges the server's
 * documents with those held on the item, and onPostExecute removes the spinner, hides the layout
 * when there is nothing to show, and adds one padded image per document. Tapping a thumbnail
 * writes its bytes to a new temp .jpg and asks another app to view it.
 */
package com.talnorio.sigmadataentry.activities.objectview.views.commonasync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.comms.State;
import com.talnorio.sigmadataentry.comms.proxies.DocumentInformation;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;
import com.talnorio.sigmadataentry.comms.rest.Comms;
import com.talnorio.sigmadataentry.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DocumentGetter extends AsyncTask<Void, Void, Boolean> {
    private ProgressBar progress;
    private Context context;
    private ItemProxy item;
    private List<DocumentInformation> docs;
    private LinearLayout documentsLayout;

    public DocumentGetter(Context context, ItemProxy item, LinearLayout documentsLayout) {
        this.context = context;
        this.item = item;
        this.documentsLayout = documentsLayout;
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        // Old thumbnails are removed first, so running the task again replaces the strip rather
        // than appending to it.
        documentsLayout.removeAllViews();
        documentsLayout.addView(progress);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // If the server call throws, only the local documents are shown.
            docs = Comms.getInstance().getDocumentsForItem(item, State.getInstance().getDatabase());
            // Server documents come first and the item's local documents after them, which sets
            // the order of the thumbnails.
            docs.addAll(item.getDocuments());
        } catch (Throwable e) {
            e.printStackTrace();
            docs = new ArrayList<DocumentInformation>(item.getDocuments());
        }

        // Always returns true; onPostExecute ignores the result and looks only at docs.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        documentsLayout.removeView(progress);

        float scale = context.getResources().getDisplayMetrics().density;

        if (docs != null) {
            if (docs.size() == 0) {
                documentsLayout.setVisibility(View.GONE);
            } else {
                documentsLayout.setVisibility(View.VISIBLE);
            }

            for (final DocumentInformation doc : docs) {
                ImageView image = Tools.createImageViewForDocument(context, doc);

                // Padding of 5 dp turned into pixels with the density, for example 10 px each side
                // at density 2.0.
                image.setPadding((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
                documentsLayout.addView(image);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File temp = Tools.makeTempFile(".jpg");

                        try {
                            try (FileOutputStream fos = new FileOutputStream(temp)) {
                                fos.write(doc.getData());
                            }

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(temp), "image/*");
                            context.startActivity(intent);
                        } catch (Throwable e) {
                            // Write errors and a missing viewer app are only logged, so the tap
                            // then does nothing visible.
                            Debug.d(e);
                        }

                    }
                });
            }
        } else {
            documentsLayout.setVisibility(View.GONE);
        }
    }


}
