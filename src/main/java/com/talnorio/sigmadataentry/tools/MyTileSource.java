/*
 * Gives one shared osmdroid tile source for OpenStreetMap's standard tiles: zoom 0 to 19,
 * 256-pixel PNG tiles, requested from three tile servers.
 */
package com.talnorio.sigmadataentry.tools;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * The map tiles shown on a meter's view: standard OpenStreetMap tiles.
 */
public class MyTileSource extends XYTileSource {
	private static MyTileSource instance;

	private MyTileSource() {
		super("Mapnik", 0, 19, 256, ".png", new String[] {
				"https://a.tile.openstreetmap.org/",
				"https://b.tile.openstreetmap.org/",
				"https://c.tile.openstreetmap.org/" });
	}

	/**
	 * synchronized, so threads calling it at the same time get one instance.
	 */
	public static final synchronized MyTileSource getInstance() {
		if (instance == null) {
			instance = new MyTileSource();
		}
		return instance;
	}
}
