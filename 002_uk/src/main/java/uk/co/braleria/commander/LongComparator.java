package uk.co.braleria.commander;

import java.util.Comparator;
import java.util.logging.Logger;

public class LongComparator implements Comparator<Long> {

	public static final Logger log = Logger.getLogger(LongComparator.class.getName());

	public int compare(Long l1a, Long l2b) {
		long l1 = l1a;
		long l2 = l2b;
		return l1 < l2 ? -1 : l1 == l2 ? 0 : 1;
	}
}
