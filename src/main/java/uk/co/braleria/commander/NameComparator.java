/*
 * Compares names with default-locale collators of rising strength, stopping at the first that
 * tells them apart. For example, "a" and "A" are equal at primary and secondary strength, so the
 * tertiary collator, which sees case, orders them.
 */
package uk.co.braleria.commander;

import java.text.Collator;
import java.util.Comparator;
import java.util.logging.Logger;

public class NameComparator implements Comparator<String> {

	public static final Logger log = Logger.getLogger(NameComparator.class.getName());

	final Collator[] collators = new Collator[4];

	public NameComparator() {
		for (int i = 0; i < collators.length; i++) {
			Collator c = Collator.getInstance();

			switch (i) {
				case 0:
					c.setStrength(Collator.PRIMARY);
					break;
				case 1:
					c.setStrength(Collator.SECONDARY);
					break;
				case 2:
					c.setStrength(Collator.TERTIARY);
					break;
				// The default case covers the last slot, index 3.
				default:
					c.setStrength(Collator.IDENTICAL);
					break;
			}
			collators[i] = c;
		}
	}

	public int compare(String s, String s1) {
		int j = 0;

		for (int i = 0; i < collators.length; i++) {
			Collator collator = collators[i];
			j = collator.compare(s, s1);
			if (j != 0) {
				return j;
			}
		}
		// Here j is 0, because all four strengths found the strings equal.
		return j;
	}

}
