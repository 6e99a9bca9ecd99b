package com.talnorio.sigmadataentry.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

public class Bitmaps {
	private static final DrawFilter PAINTFILTER = 
			new PaintFlagsDrawFilter(0, 
					Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

	/**
	 * Decodes a bitmap resource and draws it scaled onto a new bitmap
	 * of the given size, retrying a few times if decoding fails.
	 * @param resources
	 * @param resourceId
	 * @param width width of the returned bitmap
	 * @param height height of the returned bitmap
	 * @return the scaled bitmap, or null if every attempt failed
	 */
	public final static synchronized Bitmap loadBitmap(Resources resources,
			int resourceId, float width, float height) {
		Bitmap bg = null;
		int tries = 3;

		// Up to 3 attempts. Any Throwable, including out-of-memory, triggers a GC before retrying.
		while (tries-- > 0) {
			try {
				Bitmap sprite = BitmapFactory.decodeResource(resources,
						resourceId);
				
				float swidth = sprite.getWidth();
				float sheight = sprite.getHeight();
				
				bg = Bitmap.createBitmap((int) width, (int) height,
						Bitmap.Config.ARGB_8888);

				if (bg != null) {
					Canvas c = new Canvas(bg);
					c.setDrawFilter(PAINTFILTER); 
					
					// Scales by the smaller of the two side ratios, keeping the aspect ratio, so the
					// sprite fits inside. Example: a 200x100 sprite into 50x40 gives ratio 50/200 =
					// 0.25, so it is drawn 50x25 at the top left; 100x200 into 50x40 gives 0.2.
					float ratioY = Math.min(width / swidth, height / sheight);
					
					c.scale( ratioY, ratioY );
					c.drawBitmap(sprite, 0, 0, null);
				}

				// Stops after the first attempt that doesn't throw.
				break;
			} catch (Throwable e) {
				e.printStackTrace();
				System.gc();
			}
		}
		return bg;
	}
}
