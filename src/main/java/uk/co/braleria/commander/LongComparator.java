/*
 * Orders Long values ascending by comparison rather than subtraction, so extreme values cannot
 * overflow; nulls throw on unboxing.
 */
package uk.co.braleria.commander;

import java.util.Comparator;
import java.util.logging.Logger;

public class LongComparator implements Comparator<Long> {

	public static final Logger log = Logger.getLogger(LongComparator.class.getName());

	public int compare(Long first, Long second) {
		long l1 = first;
		long l2 = second;
		return l1 < l2 ? -1 : l1 == l2 ? 0 : 1;
	}
}
