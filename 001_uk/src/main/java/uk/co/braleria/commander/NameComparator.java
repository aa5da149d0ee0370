package uk.co.braleria.commander;

import java.text.Collator;
import java.util.Comparator;
import java.util.logging.Logger;

/**
 * Compares strings with collators of increasing strength and returns the first
 * non-zero result. If all collators find the strings equal, the result of the
 * last collator is returned.
 */
public class NameComparator implements Comparator<String> {
    public static final Logger log = Logger.getLogger(NameComparator.class.getName());

    final Collator[] collators = new Collator[4];

    public NameComparator() {
        for (int i = 0; i < collators.length; i++) {
            Collator c = Collator.getInstance();            
            switch (i) {
                case 0 : c.setStrength(Collator.PRIMARY);
                         break;
                case 1 : c.setStrength(Collator.SECONDARY);
                         break;
                case 2 : c.setStrength(Collator.TERTIARY);
                         break;
                default : c.setStrength(Collator.IDENTICAL);
                         break;
            }
            collators[i] = c;
        }
    }
        
    public int compare(String s1, String s2) {
        int currentResult = 0;
        for (int i = 0; i < collators.length; i++) {
           Collator collator = collators[i];
           currentResult = collator.compare(s1, s2);
           if (currentResult != 0) break;
        }
        return currentResult;
    }

}
