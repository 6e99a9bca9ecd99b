package com.talnorio.sigmadataentry.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.activities.frontscreen.FrontScreen;
import com.talnorio.sigmadataentry.comms.proxies.DocumentInformation;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.tools.Bitmaps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Various application wide tools.
 */
public class Tools
{
    /** Notification ID for Sync in progress message. */
    public static final int NOTIFICATION_SYNCING = 1;

    /** Notification ID for Pending message. */
    public static final int NOTIFICATION_PENDING = 2;

    /** Notification ID for Sync OK message. */
    public static final int NOTIFICATION_SYNC_OK = 3;

    /** Notification ID for Sync Error message. */
    public static final int NOTIFICATION_SYNC_ERROR = 4;

    /** Cache of bitmaps for each commodity type. */
    private static final HashMap<String, Bitmap> commodityToMeter = new HashMap<String, Bitmap>();

    /**
     * Get a unique bitmap representing this commodity.
     * 
     * @param commodity
     *            The name of the commodity.
     * @return A bitmap image to represent this commodity.
     */
    public static final synchronized Bitmap getCommodityImage(Context c, String commodity) {
        // The cache is filled once, on the first call, and is guarded by the class lock.
        if (commodityToMeter.size() == 0) {
            commodityToMeter.put("Electricity", getListBitmap(c, R.drawable.meter_electricity, 64));
            commodityToMeter.put("Gas", getListBitmap(c, R.drawable.meter_gas, 64));
            commodityToMeter.put("Water", getListBitmap(c, R.drawable.meter_water, 64));
            commodityToMeter.put("Oil", getListBitmap(c, R.drawable.meter_oil, 64));
            commodityToMeter.put("Steam", getListBitmap(c, R.drawable.meter_steam, 64));
            commodityToMeter.put("Coal", getListBitmap(c, R.drawable.meter_coal, 64));
            commodityToMeter.put("CO2", getListBitmap(c, R.drawable.meter_co2, 64));
            commodityToMeter.put("Undefined", getListBitmap(c, R.drawable.meter_unknown, 64));
        }

        // A null commodity finds no entry and returns null.
        Bitmap b = commodityToMeter.get(commodity);

        // Unknown commodity names get a fresh unknown icon on every call; these are never cached.
        if ((b == null) && (commodity != null)) {
            b = getListBitmap(c, R.drawable.meter_unknown, 64);
        }

        return b;
    }

    /** Camera used for flash handling. */
    private static Camera camera;

    /** TRUE if the flashlight is currently in ON mode. */
    private static boolean isFlashOn = false;

    /**
     * Does this devices support the flashlight?
     * 
     * @param context
     *            The context for the application.
     * @return TRUE if the flashlight is supported.
     */
    public static final boolean supportsFlashlight(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Toggle the flashlight between on and off.
     * 
     * @param context
     *            The context for the application. Must be an Activity.
     * @see isFlashOn
     */
    public static final void toggleFlash(Context context) {
        // Context must be an Activity whose layout has a SurfaceView with id preview, or the cast
        // or lookup fails and the call is only logged.
        try {
            final SurfaceView preview = (SurfaceView) ((Activity) context).findViewById(R.id.preview);

            // The camera is opened once and kept until turnFlashOffAndReleaseCamera releases it.
            if (camera == null) {
                camera = Camera.open();
            }

            final Camera.Parameters params = camera.getParameters();

            if (!isFlashOn) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            camera.setParameters(params);
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();

            // Autofocus is started only when turning the torch on.
            try {
                if (!isFlashOn) {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {

                        }
                    });
                }
            } catch (Throwable t) {
                // Autofocus failures are ignored.
            }

            // The flag flips only after every camera call has succeeded, so on failure it still
            // matches the last applied mode.
            isFlashOn = !isFlashOn;
        } catch (Throwable t) {
            // We have crashed: log the crash and give up.
            Debug.d(t);
        }
    }

    /**
     * Turn the flash off and unclutter the camera by releasing it.
     * 
     * @param context
     *            The context for the application. Must be an Activity.
     */
    public static final void turnFlashOffAndReleaseCamera(Context context) {
        try {
            // The torch is switched off through the open camera before that camera is released.
            if (isFlashOn) {
                toggleFlash(context);
            }

            if (camera != null) {
                camera.release();
                camera = null;
            }
        } catch (Throwable t) {
            // We have crashed: log the crash and give up.
            Debug.d(t);
        }
    }

    /**
     * Display an information message for a long period of time.
     * 
     * @param context
     *            The context for the application.
     * @param message
     *            The text message to display.
     */
    public static final void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Create a bitmap from a resource.
     * 
     * @param context
     *            The context for this bitmap.
     * @param resourceId
     *            The bitmap to leoad.
     * @param widthAndHeight
     *            The size in density-independent pixels to create the image.
     * @return A new Bitmap.
     */
    public static final Bitmap getListBitmap(Context context, int resourceId, int widthAndHeight) {
        // Example: 64 dp on a density 2.0 screen loads a 128 x 128 pixel bitmap.
        final float scale = context.getResources().getDisplayMetrics().density;

        return Bitmaps.loadBitmap(context.getResources(), resourceId, widthAndHeight * scale, widthAndHeight * scale);
    }

    /**
     * Register an object with the AppState on a background thread.
     * 
     * @param context
     *            The context for the object to be registered.
     * @param object
     *            The object to register.
     */
    public static final void deferredRegistration(final Context context, final Object object) {
        // Registration runs on a new thread per call, so it may finish after this method returns
        // and in any order relative to other calls.
        final Runnable runme = new Runnable() {
            public void run() {
                AppState.getInstance(context).register(object);
            }
        };

        final Thread thread = new Thread(runme);
        thread.start();
    }

    /** Protect against null strings. */
    public static final String parseString(String s) {
        return (s == null) ? "" : s;
    }

    /** Create an image view showing a document's image. */
    public static ImageView createImageViewForDocument(Context c, DocumentInformation doc)
    {
        // Scale bitmaps by the viewing screen density.
        final float scale = c.getResources().getDisplayMetrics().density;

        final ImageView imageView = new ImageView(c);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        try {
            final byte[] jpeg = doc.getData();

            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // This first decode reads only the width and height, so bmp is null here.
            opts.inJustDecodeBounds = true;
            Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);

            final int size = opts.outWidth * opts.outHeight;
            // Images under 10000 x scale pixels in area are decoded at full size.
            final boolean doBounding = (size >= 100 * 100 * scale);

            opts.inJustDecodeBounds = false;

            // Unless its a tiny image, resize it to ~100x~100 (a bit smaller).
            if (doBounding) {
                // Example: a 1600 x 1200 image at density 2.0 gives 1920000 / 20000 = 96, and
                // sqrt(96) truncates to a sample size of 9.
                opts.inSampleSize = (int) Math.sqrt(size / (100 * 100 * scale));

                if (opts.inSampleSize <= 1) {
                    opts.inSampleSize = 1;
                }
                else if (opts.inSampleSize < 2) {
                    opts.inSampleSize = 2;
                }
            }

            // Null or undecodable data throws or yields null; either way the view comes back with
            // no image.
            bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);

            if (bmp != null) {
                imageView.setImageBitmap(bmp);
                // The height limits are applied only when an image was decoded.
                imageView.setMaxHeight((int) (100 * scale));
                imageView.setMinimumHeight((int) (100 * scale));
            }
        } catch (Throwable t) {
            Debug.d(t);
        }

        return imageView;
    }

    /** Decode a document's image into a bitmap. */
    public static Bitmap createBitmapForDocument(Context c, DocumentInformation doc) {
        final float scale = c.getResources().getDisplayMetrics().density;

        Bitmap bmp = null;

        try {
            final byte[] jpeg = doc.getData();
            // Decodes at full resolution; returns null if the data is missing or cannot be
            // decoded.
            bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (Throwable t) {
            Debug.d(t);
        }

        return bmp;
    }

    /** Make a temporary file for camera pictures. */
    public static final File makeTempFile(String keySerial) {
        // Every call maps to the same file in the public pictures folder.
        final File tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SigmaDataEntry");

        // Any earlier picture is removed so the camera writes a fresh file.
        tempFile.delete();
        tempFile.deleteOnExit();

        return tempFile;
    }

    /** Set the text to show when there are no entries in the list. */
    public static final TextView addEmptyListView(Context c, String message, ListView l) {
        final TextView emptyView = new TextView(c);
        // The list must already have a ViewGroup parent, since the empty view is added beside it.
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        emptyView.setText(message);
        emptyView.setTextSize(20);
        // Starts hidden; the ListView shows it only while its adapter is empty.
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);
        ((ViewGroup) l.getParent()).addView(emptyView);

        l.setEmptyView(emptyView);

        return emptyView;
    }

    /**
     * Compress a bitmap into JPEG data.
     * 
     * @param bitmap
     *            The bitmap to compress.
     * @return The JPEG bytes, or null if compression fails.
     */
    public static final byte[] createStreamFromImage(Bitmap bitmap) {
        byte[] data = null;

        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(32768);
            // Quality 65; the 32 KB starting buffer grows as needed. Returns null if compression
            // throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 65, bos);
            bos.close();

            data = bos.toByteArray();
        } catch (Throwable t) {
            Debug.d(t);
        }

        return data;
    }

    public static void showMessage(String title, String message, Handler handler, Context context) {
        AlertDialog adialog = new AlertDialog.Builder(context).create();
        adialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (adialog.isShowing()) {
                    adialog.dismiss();
                }
            }
        });

        ScrollView svMessage = new ScrollView(context);
        TextView tvMessage = new TextView(context);
        SpannableString spanText = new SpannableString(message);
        // Links in the message are made tappable by the movement method set below.
        Linkify.addLinks(spanText, Linkify.ALL);
        tvMessage.setText(spanText);
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        // Padding is in raw pixels, not dp.
        svMessage.setPadding(14, 2, 10, 12);
        svMessage.addView(tvMessage);

        adialog.setTitle(title);
        adialog.setView(svMessage);
        adialog.show();
    }

    public static void showOptionMessage(String title, String message, Handler handler, Context context, String buttonOne,
            String buttonTwo, final Runnable okRunnable, final Runnable cancelRunnable) {
        AlertDialog adialog = new AlertDialog.Builder(context).create();
        adialog.setButton(buttonOne, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (adialog.isShowing()) {
                    adialog.dismiss();
                }

                // The OK action is posted to the handler after the dialog is dismissed.
                handler.post(okRunnable);
            }
        });

        adialog.setButton2(buttonTwo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (adialog.isShowing()) {
                    adialog.dismiss();
                }

                // cancelRunnable is optional; with null the second button only dismisses.
                if (cancelRunnable != null) {
                    handler.post(cancelRunnable);
                }
            }
        });

        ScrollView svMessage = new ScrollView(context);
        TextView tvMessage = new TextView(context);
        SpannableString spanText = new SpannableString(message);
        Linkify.addLinks(spanText, Linkify.ALL);
        tvMessage.setText(spanText);
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        svMessage.setPadding(14, 2, 10, 12);
        svMessage.addView(tvMessage);

        adialog.setTitle(title);
        adialog.setView(svMessage);
        adialog.show();
    }

    /**
     * Create a Status Bar Notification.
     * 
     */
    public static final void notify(Context context, int id, String title, String message, String ticker, Class clazz,
            boolean pending) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        Intent notificationIntent = new Intent(context, FrontScreen.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        int icon = R.drawable.teamlogo;
        CharSequence tickerText = ticker;
        long when = 0;

        Notification notification = new Notification(icon, tickerText, when);

        // Tapping the notification opens clazz; FLAG_CANCEL_CURRENT replaces any earlier intent
        // with request code 0.
        Intent notificationIntent2 = new Intent(context, clazz);
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent2, PendingIntent.FLAG_CANCEL_CURRENT);

        notification = new Notification();

        notification.icon = R.drawable.teamlogo;
        // Re-posting under the same id updates the notification without alerting again.
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

        if (pending) {
            // Pending notifications are ongoing, so the user cannot swipe them away.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }

        notification.tickerText = tickerText;
        notification.setLatestEventInfo(context, title, message, contentIntent);

        // No sound, vibration or lights.
        notification.defaults = 0;

        // Send the notification.
        mNotificationManager.notify(id, notification);
    }

    public static final String md5(String in) {
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        digest.update(in.getBytes());
        // The hex string drops leading zeros, e.g. a digest whose first byte is 0x0f gives 31
        // digits instead of 32.
        return new BigInteger(1, digest.digest()).toString(16);
    }

    public static final void clearNotification(Context context, int notificationId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        // Cancelling an id that is not shown has no effect.
        mNotificationManager.cancel(notificationId);
    }

    /* Swap nulls for empty string. */
    public static final String tidyString(String str) {
        // Null becomes the empty string; any other value is returned as is.
        return (str == null) ? "" : str;
    }
}
