/*
 * Matches a test string against a pattern in which one chosen character stands for a run of
 * characters. The char-array method first finds the pieces between wildcards, in order from left
 * to right, in the test. It then checks that the first piece is a prefix and the last piece a
 * suffix, unless the pattern starts or ends with the wildcard. With no wildcard, the pattern
 * matches only a test of equal text.
 */
package uk.co.braleria.commander;

import java.util.logging.Logger;

/**
 * wildcard matching with a single wildcard character
 */
public class WildcardMatcher {

	public static final Logger log = Logger.getLogger(WildcardMatcher.class.getName());

	/**
	 * matches pattern containing a wildcard character
	 *
	 * @param pattern
	 * @param wildcard
	 * @param test
	 * @return
	 */
	public boolean isMatch(String pattern, char wildcard, String test, boolean caseSensitive) {
		if (!caseSensitive) {
			// Both strings are lower-cased with the default locale before matching.
			pattern = pattern.toLowerCase();
			test = test.toLowerCase();
		}

		return isMatch(pattern.toCharArray(), wildcard, test.toCharArray());
	}

	public boolean isMatch(String pattern, char wildcard, String test) {
		// Matching is case sensitive by default.
		return isMatch(pattern, wildcard, test, true);
	}

	public boolean isMatch(char[] ch, char wildcard, char[] tst) {
		// break pattern into pieces split by wildcard
		// match each piece

		int pos = 0;
		// bpos is the length of the current piece, bstart its start in the pattern, and pos the
		// test index where the next search begins.
		int bpos = 0;
		int bstart = 0;
		for (int i = 0; i < ch.length; i++) {
			if (ch[i] == wildcard) {
				pos = indexOf(ch, bstart, bpos, tst, pos);
				if (pos == - 1) {
					return false;
				} else {
					// The next search starts just past the matched piece: for "a*c" against "abc",
					// "a" is found at 0, so "c" is sought from 1 and found at 2.
					pos += bpos;
					bstart += bpos + 1;
					bpos = 0;
				}
			} else {
				bpos++;
			}
		}
		// last piece
		if (bpos > 0) {
			pos = indexOf(ch, bstart, bpos, tst, pos);
			if (pos == - 1) {
				return false;
			}
		}

		// check first piece unless it's a wildcard

		if (ch.length > 0 && ch[0] != wildcard) {
			// Prefix check: the test characters before the first wildcard's index must equal the
			// pattern's; with no wildcard the whole test is compared, which fails unless the
			// lengths match.
			pos = indexOf(wildcard, ch);
			if (pos == - 1) {
				pos = tst.length;
			}
			if (!isSubstring(tst, 0, pos, ch, 0)) {
				return false;
			}
		}

		// check last piece unless it's a wildcard

		if (ch.length > 0 && ch[ch.length - 1] != wildcard) {
			pos = lastIndexOf(wildcard, ch);
			if (pos == - 1) {
				pos = 0;
			} else {
				pos++;
			}

			bpos = ch.length - pos;
			// Suffix check: the last bpos test characters must equal the pattern after its last
			// wildcard; tst.length - bpos cannot be negative because that piece was already found
			// in the test.
			if (!isSubstring(tst, tst.length - bpos, bpos, ch, pos)) {
				return false;
			}
		}

		return true;

	}

	private boolean isSubstring(char[] find, int find_start, int find_len, char[] in, int start) {
		int i;
		for (i = 0; i < find_len && start < in.length;) {
			if (find[find_start + i] != in[start++]) {
				return false;
			} else {
				i++;
			}
		}
		// True only when all find_len characters matched before running off the end of in.
		return i == find_len && start <= in.length;
	}

	private int indexOf(char c, char[] in) {
		for (int i = 0; i < in.length; i++) {
			if (c == in[i]) {
				return i;
			}
		}
		return - 1;
	}

	private int lastIndexOf(char c, char[] in) {
		for (int i = in.length - 1; i >= 0; i--) {
			if (c == in[i]) {
				return i;
			}
		}
		return - 1;
	}

	private int indexOf(char[] cs1, int cs1_start, int cs1_len, char[] cs2, int cs2_start) {
		// pattern matching
		for (int i = cs2_start; i < cs2.length; i++) {
			if (isSubstring(cs1, cs1_start, cs1_len, cs2, i)) {
				return i;
			}
		}
		return - 1;
	}
}
