package com.valteren.bluetoothlesdk;

import java.math.BigDecimal;

public class NumberUtils {

	/** value rounded to scale decimals; roundingMode is a BigDecimal.ROUND_* code. */
	public static double round(double value, int scale, int roundingMode) {
		return new BigDecimal(Double.toString(value)).setScale(scale, java.math.RoundingMode.valueOf(roundingMode)).doubleValue();
	}
}
