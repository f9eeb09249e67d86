package edu.nornedor.birds.ebird.barchart;

/**
 * A utility class for calculations related to frequency curves
 * 
 */
public class FrequencyUtil {

	/**
	 * Bird data is considered "Rare" if its frequency value, rounded down,
	 * is below 22.
	 * 
	 * @param frequency
	 * @return boolean indicating if the given frequency value qualifies as
	 *         "Rare"
	 */
	public static boolean isRare(float frequency) {
		// Flooring first means fractional values such as 21.9 still count as rare, and any
		// negative value does too.
		int floor = (int) Math.floor(frequency);
		return floor < 22;
	}

	/**
	 * Bird data is considered "Uncommon" if its frequency value, rounded
	 * down, is 22 or 33.
	 * 
	 * @param frequency
	 * @return boolean indicating if the given frequency value qualifies an
	 *         "Uncommon"
	 */
	public static boolean isUncommon(float frequency) {
		int floor = (int) Math.floor(frequency);
		// Only the exact floored values 22 and 33 match, so 25 or 40 is neither rare nor uncommon.
		return floor == 22 || floor == 33;
	}

	/**
	 * Maps a frequency onto a log scale of nine steps and returns the step as a percentage of the
	 * full colour. For example, 50 gives ceil(4.29 * 1.699) = 8, which returns 88.9.
	 */
	public static float getAbundanceBin(float freq) {
		// cap it
		if (freq > 100) {
			freq = 100;
		} else if (freq < 1.01) {
			// The lower clamp keeps log10 above zero, so bins never go negative. At 1.01, 4.29 *
			// 0.0043 rounds up to 1, which is an undrawn bin.
			freq = (float) 1.01;
		}

		// At the cap of 100, 4.29 * 2 = 8.58 rounds up to 9, which returns exactly 100.
		int ret = (int) Math.ceil((float) (4.29 * Math.log10(freq)));

		// the first two bins are not drawn, so a bar is only visible
		// once it has a color; the last bin gets a full color
		if (ret == 0 || ret == 1) {
			return 0;
		} else {
			return (((float) ret) / 9) * 100;
		}
	}

	/**
	 * Thresholds run from highest to lowest, so every value falls in exactly one bin. Zero,
	 * negative values and NaN all give bin 0.
	 */
	public static int getBarchartBin(float value) {
		int bar;
		if (value >= 60) {
			bar = 9;
		} else if (value >= 40 && value < 60) {
			bar = 8;
		} else if (value >= 30 && value < 40) {
			bar = 7;
		} else if (value >= 20 && value < 30) {
			bar = 6;
		} else if (value >= 10 && value < 20) {
			bar = 5;
		} else if (value >= 5 && value < 10) {
			bar = 4;
		} else if (value >= 1 && value < 5) {
			bar = 3;
		} else if (value >= 0.3 && value < 1) {
			bar = 2;
		} else if (value > 0 && value < 0.3) {
			bar = 1;
		} else {
			bar = 0;
		}
		return bar;
	}
}
