/*
 * Joins string fields into one line with a chosen separator character and splits such a line back.
 * Backslash escapes let a field hold the separator or a backslash. writeLine and readLine work as
 * a pair: a line written from fields that are neither null nor empty reads back into the same
 * fields.
 */
package uk.co.braleria.commander;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class StringCoder {
	/**
	 * Every occurrence of this character inside a field is escaped on output.
	 */
	private final char separatorChar;

	public StringCoder(char separatorChar) {
		this.separatorChar = separatorChar;
	}

	public String writeLine(String[] fields) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			if (field != null) {
				// Backslashes are doubled before separators get their escaping backslash; in the
				// other order those new backslashes would be doubled too.
				field = field.replaceAll("\\\\", "\\\\\\\\");
				field = field.replaceAll("\\" + separatorChar, "\\\\\\" + separatorChar);
				sb.append(field);
			}
			// A separator is written only before a following non-null, non-empty field, so
			// {"a","","b"} becomes "a b" and the empty field is lost.
			if (i + 1 < fields.length) {
				if (fields[i + 1] != null && fields[i + 1].length() > 0) {
					sb.append(separatorChar);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * reads line according to separator character
	 *
	 * @param line
	 * @return
	 */
	public String[] readLine(String line) {
		List l = new LinkedList<String>();
		char[] c = line.toCharArray();

		// -1 marks the line start, so a separator as the first character is kept as text; 0 after
		// an escape stops an escaped backslash from escaping the next character.
		int prevChar = - 1;
		StringBuffer field = new StringBuffer();
		for (int i = 0; i < c.length; i++) {
			char c1 = c[i];
			// For example, two backslashes read as one backslash, and with a space separator a
			// backslash followed by a space reads as a space.
			if (prevChar == '\\') {
				// the escaped character replaces its backslash
				field.setCharAt(field.length() - 1, c1);
				prevChar = 0;
				continue;
			}
			if (prevChar != - 1) {
				if (prevChar != '\\') {
					// An unescaped separator ends the field; two in a row give an empty field
					// between them.
					if (c1 == separatorChar) {
						l.add(field.toString());
						field.setLength(0);
						prevChar = c1;
						continue;
					}
				}
			}
			field.append(c1);
			prevChar = c1;
		}
		// A trailing empty field is not added, so "a " reads as {"a"} and an empty line as an
		// empty array.
		if (field.length() > 0) {
			l.add(field.toString());
		}

		return (String[]) l.toArray(new String[l.size()]);
	}

	/**
	 * reads line according to separator character (version 2)
	 *
	 * @param line
	 * @return
	 */
	public String[] readLine2(String line) {
		// Repeats readLine step for step and gives the same result for every line.
		List l = new LinkedList<String>();
		char[] c = line.toCharArray();

		int prevChar = - 1;
		StringBuffer field = new StringBuffer();
		for (int i = 0; i < c.length; i++) {
			char c1 = c[i];
			if (prevChar == '\\') {
				// the escaped character replaces its backslash
				field.setCharAt(field.length() - 1, c1);
				prevChar = 0;
				continue;
			}
			if (prevChar != - 1) {
				if (prevChar != '\\') {
					if (c1 == separatorChar) {
						l.add(field.toString());
						field.setLength(0);
						prevChar = c1;
						continue;
					}
				}
			}
			field.append(c1);
			prevChar = c1;
		}
		if (field.length() > 0) {
			l.add(field.toString());
		}

		return (String[]) l.toArray(new String[l.size()]);
	}

	public static void main(String[] args) {
		// Demo round trip: encodes three fields containing spaces and backslashes with a space
		// separator, prints the line and reads it back.
		StringCoder sc = new StringCoder(' ');

		String[] fields = new String[]
		{ "c:\\Program Files\\Java\\jdk1.5.0_06\\bin\\java.exe"
		, "-jar"
		, "c:\\t\\jEdit 4.3pre2\\jedit.jar"
		};
		System.out.println("fields=" + Arrays.asList(fields));
		String line = sc.writeLine(fields);
		System.out.println(line);
		System.out.println(Arrays.asList(sc.readLine2(line)));

	}
}
