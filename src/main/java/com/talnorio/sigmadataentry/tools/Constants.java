/*
 * Commodity display names. ColourTools matches all of these ignoring case except Heat and
 * Undefined, which get its transparent default.
 */
package com.talnorio.sigmadataentry.tools;

public class Constants {
	public static final String ELECTRICITY = "Electricity",
							   GAS = "Gas",
							   WATER = "Water",
							   HEAT = "Heat",
							   STEAM = "Steam",
							   UNDEFINED = "Undefined",
							   COAL = "Coal", 
							   OIL = "Oil",
							   CO2 = "CO2";
}
