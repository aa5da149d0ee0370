/*
 * Formats byte counts with decimal units. Counts under 1000, negatives included, print as plain
 * numbers. Larger counts are divided, rounded half-up to one decimal and given a k, M or G suffix,
 * so 1250 gives 1.3k and 2000000 gives 2M.
 */
package uk.co.braleria.commander;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.logging.Logger;

public class NumberFormatter {
	public static final Logger log = Logger.getLogger(NumberFormatter.class.getName());

	/**
	 * A zero fraction is not printed, so 2.0 shows as 2.
	 */
	private final NumberFormat nf = new DecimalFormat("##########.#");

	private float round(long bytes, float cuttoff) {
		BigDecimal bd = new BigDecimal((bytes) / cuttoff);
		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}

	public String formatBytes(long bytes) {
		if (bytes < 1000) {
			return String.valueOf(bytes);
		} else if (bytes < 1000 * 1000) {
			float f = round(bytes, 1000);
			return nf.format(f) + "k";
		} else if (bytes < 1000 * 1000 * 1000) {
			float f = round(bytes, 1000 * 1000);
			return nf.format(f) + "M";
		} else
		{
			// Every count of a billion or more uses G, as there is no larger unit.
			float f = round(bytes, 1000 * 1000 * 1000);
			return nf.format(f) + "G";
		}

	}
}
