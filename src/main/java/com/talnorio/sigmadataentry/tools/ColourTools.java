/*
 * Maps a commodity name, ignoring case, to a translucent colour with alpha 0x6C for seven names.
 * Any other name, including null, Heat and Undefined, gets fully transparent white, which draws
 * nothing.
 */
package com.talnorio.sigmadataentry.tools;

import android.graphics.Color;

public class ColourTools {
	public static int getColourForCommodityName( String commodity ){
		return "electricity".equalsIgnoreCase(commodity) ?	 
				Color.argb( 0x6C, 0x4C, 0xE5, 0x99 ) :
			"gas".equalsIgnoreCase(commodity) ? 
				Color.argb( 0x6C, 0x99, 0x4C, 0xE5 ) :
			"water".equalsIgnoreCase(commodity) ?
				Color.argb( 0x6C, 0x4C, 0x99, 0xE5 ) :
			"coal".equalsIgnoreCase(commodity) ?
				Color.argb( 0x6C, 0xE5, 0xE5, 0x4C ) :
			"steam".equalsIgnoreCase(commodity) ?
				Color.argb( 0x6C, 0x4C, 0x4C, 0xE5 ) :
			"oil".equalsIgnoreCase(commodity) ?
				Color.argb( 0x6C, 0xE5, 0x99, 0x4C ) :
			"co2".equalsIgnoreCase(commodity) ? 
				Color.argb( 0x6C, 0xE5, 0x4C, 0x99 ) :
		Color.argb( 0x00, 0xFF, 0xFF, 0xFF );
	}
}
