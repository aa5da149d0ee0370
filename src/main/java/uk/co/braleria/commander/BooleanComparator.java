/*
 * Orders Boolean values with true before false; a null argument throws NullPointerException when
 * unboxed.
 */
package uk.co.braleria.commander;

import java.util.Comparator;
import java.util.logging.Logger;

public class BooleanComparator implements Comparator<Boolean> {
	public static final Logger log = Logger.getLogger(BooleanComparator.class.getName());

	public int compare(Boolean first, Boolean second) {
		boolean b1 = first;
		boolean b2 = second;
		if (b1 == b2) {
			return 0;
		} else if (b1) {
			return -1;
		} else {
			// Here b1 is false and differs from b2, so b2 must be true.
			assert b2;
			return 1;
		}
	}
}
