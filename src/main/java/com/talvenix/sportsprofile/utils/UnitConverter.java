/*
 * Converts distances, heights and weights between metric and imperial units by fixed factors.
 */
package com.talvenix.sportsprofile.utils;

/**
 * Metric / imperial conversions.
 */
public class UnitConverter {
	/**
	 * 1 mile is exactly 1.609344 km, so 10 km gives about 6.21 miles.
	 */
	private static final double KM_PER_MILE = 1.609344;
	/**
	 * Float constants, so these results carry float precision; 6 ft gives about 182.88 cm.
	 */
	private static final float CM_PER_FOOT = 30.48f;
	private static final float KG_PER_POUND = 0.45359237f;

	public static double kmToMiles(double km) {
		return km / KM_PER_MILE;
	}

	public static float feetToCm(float feet) {
		return feet * CM_PER_FOOT;
	}

	public static float cmToFeet(float cm) {
		return cm / CM_PER_FOOT;
	}

	public static float poundsToKg(float pounds) {
		return pounds * KG_PER_POUND;
	}

	public static float kgToPounds(float kg) {
		return kg / KG_PER_POUND;
	}
}
