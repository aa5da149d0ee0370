/*
 * Modeless Find dialog that collects file-search criteria and hands them to a subclass. The
 * criteria are start directories, a filename pattern, optional modified-before and modified-after
 * dates and times, and a text-contents pattern. Pressing Find runs getParameters, which reads the
 * roots through readSearchRoots and parses each ticked date row through readDate. On success the
 * dialog disposes itself and calls the abstract onFindPressed with the resulting SearchParameters;
 * otherwise an error box is shown and the dialog stays open. setParameters pushes a
 * SearchParameters back into the widgets, and SearchParameters compiles its patterns into regular
 * expressions for the search code.
 */
package uk.co.braleria.commander.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Subclasses supply only onFindPressed; all reading and checking of the input happens here before
 * that call.
 */
public abstract class SearchForm extends JDialog {
	private final static Logger log = Logger.getLogger(SearchForm.class.getName());

	/**
	 * Parses the single "date time" string that readDate builds by joining the date field and time
	 * field with one space; MMM is a month abbreviation in the default locale.
	 */
	private DateFormat dateFormat = new SimpleDateFormat(DATEFORMAT_STRING);
	/**
	 * Shared by the Cancel button and the Escape key binding; the string "cancel" is both this
	 * action's name and the action-map key used for Escape.
	 */
	private Action cancelAction = new AbstractAction("cancel") {
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	};
	/**
	 * Set on the first showing so that setVisible selects and focuses the filename pattern only
	 * once; later showings leave the field's selection alone.
	 */
	private boolean beenSeenBefore = false;
	private final static String DATE_FMT = "dd-MMM-yyyy";
	private final static String TIME_FMT = "HH:mm";
	/**
	 * Must stay equal to DATE_FMT and TIME_FMT joined by one space, because the constructor and
	 * setParameters write the two fields with the separate formats and readDate rejoins them with
	 * a space before parsing with this one.
	 */
	private final static String DATEFORMAT_STRING = DATE_FMT + " " + TIME_FMT;

	public SearchForm(Frame owner, Component parent) {
		super(owner, "Find", false);
		// initComponents must run first, since every widget referenced below is created there.
		initComponents();
		// Runs after initComponents has packed the dialog, so its final size is known when it is
		// positioned against parent.
		setLocationRelativeTo(parent);
		find.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// getParameters throws ParseException when a ticked date row does not parse,
					// which jumps to the catch below with no parameters built.
					SearchParameters sp = getParameters();
					// Roots that do not exist are dropped in readSearchRoots, so an empty field
					// and a field naming only missing paths both end in the error branch, leaving
					// the dialog open for correction.
					if (!sp.searchRoots.isEmpty()) {
						// The dialog is disposed before onFindPressed runs, so the search starts
						// with the form already closed.
						dispose();
						onFindPressed(sp);
					} else {
						JOptionPane
								.showMessageDialog(
										SearchForm.this,
										"No valid start"
												+ "directories entered!\n"
												+ " Please type the names directory(s) in which to start the search.\n"
												+ " If more than one separate with " + File.pathSeparator,
										"Search", JOptionPane.ERROR_MESSAGE);
					}
				} catch (ParseException e1) {
					// Reached for any unparsable ticked date or time; the fields keep what was
					// typed so it can be corrected.
					JOptionPane
							.showMessageDialog(
									SearchForm.this,
									"Invalid dates entered\n"
											+ " Please enter dates in dd-MMM-yyyy format, and times in HH:mm (24hr)\n"
											+ " e.g. 12-Aug-2006 19:30",
									"Search", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		cancel.setAction(cancelAction);
		// Escape is bound on the root pane for any focused descendant, so it cancels from
		// whichever field has focus.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", cancelAction);
		// Default date rows: before gets the current date and time, after gets the current date
		// with an empty time, which readDate later turns into 23:59. These replace the placeholder
		// texts set in initComponents.
		Date now = new Date();
		SimpleDateFormat dte = new SimpleDateFormat(DATE_FMT);
		SimpleDateFormat tm = new SimpleDateFormat(TIME_FMT);
		modBeforeDateField.setText(dte.format(now));
		modBeforeTimeField.setText(tm.format(now));
		modAfterDateField.setText(dte.format(now));
		modAfterTimeField.setText("");
		// The date and time fields start read-only; each row's DateAction toggles that row's two
		// fields whenever its checkbox is clicked.
		modBeforeAction = new DateAction(modBeforeCb, modBeforeDateField,
				modBeforeTimeField);
		modBeforeCb.addActionListener(modBeforeAction);
		modAfterAction = new DateAction(modAfterCb, modAfterDateField,
				modAfterTimeField);
		modAfterCb.addActionListener(modAfterAction);
	}

	/**
	 * Makes a set of text fields editable exactly when the checkbox src is selected. It ignores
	 * its event argument, which is why setParameters can call it with null to resynchronise the
	 * fields.
	 */
	private class DateAction extends AbstractAction {
		private List<JTextComponent> textFieldsToEnable;
		private final JCheckBox src;

		public DateAction(JCheckBox src, JTextComponent... textFieldsToEnable) {
			this.src = src;
			// Arrays.asList wraps the varargs array as a fixed-size list.
			this.textFieldsToEnable = Arrays.asList(textFieldsToEnable);
		}

		public void actionPerformed(ActionEvent e) {
			for (JTextComponent jtc : textFieldsToEnable) {
				jtc.setEditable(src.isSelected());
			}
		}
	}

	/**
	 * Creates, labels and lays out every widget, then packs the dialog; it attaches no listeners,
	 * which the constructor adds afterwards.
	 */
	private void initComponents() {
		patternField = new JTextField();
		jLabel1 = new JLabel();
		caseSensitive = new JCheckBox();
		find = new JButton();
		cancel = new JButton();
		baseDir = new JLabel();
		wildcard = new JCheckBox();
		searchRootsField = new JTextField();
		jLabel2 = new JLabel();
		containsField = new JTextField();
		containsCaseJcb = new JCheckBox();
		contentWildcard = new JCheckBox();
		modBeforeCb = new JCheckBox();
		jLabel3 = new JLabel();
		modAfterCb = new JCheckBox();
		modBeforeDateField = new JTextField();
		modAfterDateField = new JTextField();
		modBeforeTimeField = new JTextField();
		modAfterTimeField = new JTextField();

		setTitle("Find");
		// With the wildcard box ticked below, this default makes matchesAllNames true.
		patternField.setText("*");

		jLabel1.setText("Filename pattern:");

		caseSensitive.setText("case sensitive");
		caseSensitive.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		caseSensitive.setMargin(new Insets(0, 0, 0, 0));

		find.setText("Find");

		cancel.setText("Cancel");

		baseDir.setText("Search from:");

		wildcard.setSelected(true);
		wildcard.setText("use * as wildcard");
		wildcard.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		wildcard.setMargin(new Insets(0, 0, 0, 0));

		jLabel2.setText("File contains text:");

		containsCaseJcb.setText("case sensitive");
		containsCaseJcb.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		containsCaseJcb.setMargin(new Insets(0, 0, 0, 0));

		contentWildcard.setText("use * as wildcard");
		contentWildcard.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		contentWildcard.setMargin(new Insets(0, 0, 0, 0));

		modBeforeCb.setText("before:");
		modBeforeCb
				.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		modBeforeCb.setMargin(new Insets(0, 0, 0, 0));

		jLabel3.setLabelFor(modBeforeCb);
		jLabel3.setText("File modified:");

		modAfterCb.setText("after:");
		modAfterCb
				.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		modAfterCb.setMargin(new Insets(0, 0, 0, 0));

		// Date and time fields start read-only and become editable only through their row's
		// DateAction; the texts set here are placeholders that the constructor overwrites.
		modBeforeDateField.setEditable(false);
		modBeforeDateField.setText("12-Aug-2006");

		modAfterDateField.setEditable(false);
		modAfterDateField.setText("12-Aug-2006");

		modBeforeTimeField.setEditable(false);
		modBeforeTimeField.setText("12:25");
		// A minimum of 43 by 20 pixels stops the layout from shrinking the time field below that
		// size.
		modBeforeTimeField.setMinimumSize(new Dimension(43, 20));

		modAfterTimeField.setEditable(false);
		modAfterTimeField.setText("12:25");
		modAfterTimeField.setMinimumSize(new Dimension(43, 20));

		// Horizontal groups: the labels column sits beside a column of stretchable text fields,
		// with the checkbox pairs and the Cancel and Find buttons aligned to the right beneath. A
		// separate row carries the File modified label, the before and after checkboxes, 107-pixel
		// date fields and the time fields.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												layout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(
																layout
																		.createSequentialGroup()
																		.add(
																				layout
																						.createParallelGroup(
																								GroupLayout.LEADING)
																						.add(
																								layout
																										.createSequentialGroup()
																										.addPreferredGap(
																												LayoutStyle.RELATED,
																												157,
																												Short.MAX_VALUE)
																										.add(
																												layout
																														.createParallelGroup(
																																GroupLayout.LEADING)
																														.add(
																																GroupLayout.TRAILING,
																																layout
																																		.createSequentialGroup()
																																		.add(
																																				wildcard)
																																		.add(
																																				14,
																																				14,
																																				14)
																																		.add(
																																				caseSensitive))
																														.add(
																																GroupLayout.TRAILING,
																																layout
																																		.createSequentialGroup()
																																		.add(
																																				cancel)
																																		.add(
																																				19,
																																				19,
																																				19)
																																		.add(
																																				find,
																																				GroupLayout.PREFERRED_SIZE,
																																				72,
																																				GroupLayout.PREFERRED_SIZE))))
																						.add(
																								layout
																										.createSequentialGroup()
																										.add(
																												121,
																												121,
																												121)
																										.add(
																												contentWildcard)
																										.addPreferredGap(
																												LayoutStyle.RELATED,
																												50,
																												Short.MAX_VALUE)
																										.add(
																												containsCaseJcb))
																						.add(
																								jLabel2)
																						.add(
																								GroupLayout.TRAILING,
																								layout
																										.createSequentialGroup()
																										.add(
																												layout
																														.createParallelGroup(
																																GroupLayout.LEADING)
																														.add(
																																baseDir)
																														.add(
																																jLabel1))
																										.addPreferredGap(
																												LayoutStyle.RELATED,
																												5,
																												Short.MAX_VALUE)
																										.add(
																												layout
																														.createParallelGroup(
																																GroupLayout.LEADING,
																																false)
																														.add(
																																GroupLayout.TRAILING,
																																containsField)
																														.add(
																																patternField)
																														.add(
																																searchRootsField,
																																GroupLayout.DEFAULT_SIZE,
																																265,
																																Short.MAX_VALUE))))
														.addContainerGap())
										.add(
												layout
														.createSequentialGroup()
														.add(jLabel3)
														.addPreferredGap(
																LayoutStyle.RELATED,
																27,
																Short.MAX_VALUE)
														.add(
																layout
																		.createParallelGroup(
																				GroupLayout.LEADING)
																		.add(
																				modBeforeCb)
																		.add(
																				modAfterCb))
														.addPreferredGap(
																LayoutStyle.RELATED)
														.add(
																layout
																		.createParallelGroup(
																				GroupLayout.LEADING)
																		.add(
																				modBeforeDateField,
																				GroupLayout.PREFERRED_SIZE,
																				107,
																				GroupLayout.PREFERRED_SIZE)
																		.add(
																				modAfterDateField,
																				GroupLayout.PREFERRED_SIZE,
																				107,
																				GroupLayout.PREFERRED_SIZE))
														.addPreferredGap(
																LayoutStyle.RELATED)
														.add(
																layout
																		.createParallelGroup(
																				GroupLayout.LEADING,
																				false)
																		.add(
																				modBeforeTimeField,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.add(
																				modAfterTimeField,
																				GroupLayout.DEFAULT_SIZE,
																				53,
																				Short.MAX_VALUE))
														.add(50, 50, 50)))));
		// Vertical order from top to bottom: search roots row, filename pattern row, its wildcard
		// and case checkboxes, the two modified rows beside the File modified label, the contains
		// row, its checkboxes, then the buttons. Rows in a BASELINE group align their text
		// baselines.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.add(
												layout
														.createParallelGroup(
																GroupLayout.BASELINE)
														.add(baseDir)
														.add(
																searchRootsField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.RELATED, 26,
												Short.MAX_VALUE)
										.add(
												layout
														.createParallelGroup(
																GroupLayout.BASELINE)
														.add(jLabel1)
														.add(
																patternField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(LayoutStyle.RELATED)
										.add(
												layout
														.createParallelGroup(
																GroupLayout.BASELINE)
														.add(caseSensitive)
														.add(wildcard))
										.add(15, 15, 15)
										.add(
												layout
														.createParallelGroup(
																GroupLayout.LEADING)
														.add(jLabel3)
														.add(
																layout
																		.createSequentialGroup()
																		.add(
																				layout
																						.createParallelGroup(
																								GroupLayout.BASELINE)
																						.add(
																								modBeforeCb)
																						.add(
																								modBeforeDateField,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																						.add(
																								modBeforeTimeField,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE))
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				layout
																						.createParallelGroup(
																								GroupLayout.BASELINE)
																						.add(
																								modAfterCb)
																						.add(
																								modAfterDateField,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																						.add(
																								modAfterTimeField,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE))))
										.add(14, 14, 14)
										.add(
												layout
														.createParallelGroup(
																GroupLayout.BASELINE)
														.add(jLabel2)
														.add(
																containsField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(LayoutStyle.RELATED)
										.add(
												layout
														.createParallelGroup(
																GroupLayout.BASELINE)
														.add(containsCaseJcb)
														.add(contentWildcard))
										.add(24, 24, 24)
										.add(
												layout
														.createParallelGroup(
																GroupLayout.BASELINE)
														.add(find)
														.add(cancel))
										.addContainerGap()));

		pack();
	}

	/**
	 * Kept as fields so setParameters can reapply each row's editable state after setting the
	 * checkboxes in code.
	 */
	private DateAction modBeforeAction;
	private DateAction modAfterAction;
	private JLabel baseDir;
	private JButton cancel;
	private JCheckBox caseSensitive;
	private JCheckBox containsCaseJcb;
	private JTextField containsField;
	private JCheckBox contentWildcard;
	private JButton find;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JCheckBox modAfterCb;
	private JTextField modAfterDateField;
	private JTextField modAfterTimeField;
	private JCheckBox modBeforeCb;
	private JTextField modBeforeDateField;
	private JTextField modBeforeTimeField;
	private JTextField patternField;
	private JTextField searchRootsField;
	private JCheckBox wildcard;

	/**
	 * Roots are read first, then the name and contents options exactly as typed, untrimmed. Date
	 * limits are filled only for ticked rows, so an unticked row leaves before or after at -1. A
	 * ParseException from either date aborts the whole call and nothing is returned.
	 */
	private SearchParameters getParameters() throws ParseException {
		SearchParameters sp = new SearchParameters(readSearchRoots());
		sp.searchPattern = patternField.getText();
		sp.wildcardSelected = wildcard.isSelected();
		sp.caseSensitiveSelected = caseSensitive.isSelected();
		sp.containsCaseSensitive = containsCaseJcb.isSelected();
		sp.containsWildcardSelected = contentWildcard.isSelected();
		sp.containsPattern = containsField.getText();
		if (modBeforeCb.isSelected()) {
			// The parsed Date becomes epoch milliseconds; a blank time here defaults to 00:00
			// inside readDate.
			sp.before = readDate(true, modBeforeDateField.getText(),
					modBeforeTimeField.getText()).getTime();
		}
		if (modAfterCb.isSelected()) {
			// A blank time for the after row defaults to 23:59 inside readDate.
			sp.after = readDate(false, modAfterDateField.getText(),
					modAfterTimeField.getText()).getTime();
		}
		log.fine("contains=" + containsField.getText());
		return sp;
	}

	/**
	 * Fills in a missing time, then parses "date time" with dateFormat. A blank or whitespace-only
	 * time becomes 00:00 for the before row and 23:59 for the after row. So a before date typed
	 * with no time parses as that date at midnight, and an after date typed the same way parses as
	 * one minute before the day ends. The date text itself is never defaulted.
	 */
	private Date readDate(boolean beforeDate, String dateValue, String timeValue) throws ParseException {
		if (nullOrEmpty(timeValue)) {
			if (beforeDate) {
				timeValue = "00:00";
			} else {
				timeValue = "23:59";
			}
		}
		return dateFormat.parse(dateValue + " " + timeValue);
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	private boolean nullOrEmpty(String timeValue) {
		return timeValue == null || timeValue.trim().length() == 0;
	}

	/**
	 * Copies every option of sp into the widgets, showing roots as absolute paths joined with
	 * File.pathSeparator. A date row is filled and ticked only when sp has that limit; when the
	 * limit is absent, the row keeps its current texts and checkbox state.
	 */
	public void setParameters(SearchParameters sp) {
		patternField.setText(sp.searchPattern);
		wildcard.setSelected(sp.wildcardSelected);
		caseSensitive.setSelected(sp.caseSensitiveSelected);
		searchRootsField.setText(getSearchText(sp.searchRoots));
		contentWildcard.setSelected(sp.containsWildcardSelected);
		containsCaseJcb.setSelected(sp.containsCaseSensitive);
		containsField.setText(sp.containsPattern);
		// These split the stored millisecond value back into the separate date and time fields
		// that readDate later rejoins.
		SimpleDateFormat dte = new SimpleDateFormat(DATE_FMT);
		SimpleDateFormat tm = new SimpleDateFormat(TIME_FMT);
		if (sp.hasBefore()) {
			modBeforeDateField.setText(dte.format(sp.before));
			modBeforeTimeField.setText(tm.format(sp.before));
			modBeforeCb.setSelected(true);
		}
		if (sp.hasAfter()) {
			modAfterDateField.setText(dte.format(sp.after));
			modAfterTimeField.setText(tm.format(sp.after));
			modAfterCb.setSelected(true);
		}
		// setSelected does not fire action events, so each row's DateAction is run directly, with
		// a null event it ignores, to make the fields' editability match the checkbox.
		modAfterAction.actionPerformed(null);
		modBeforeAction.actionPerformed(null);
	}

	/**
	 * Mutable value object passed from the form to onFindPressed, whose public fields are read
	 * directly. Besides the raw inputs, it reports whether a pattern matches everything and
	 * compiles the name and contents patterns into regular expressions.
	 */
	public static class SearchParameters implements Cloneable {
		public final static String WILDCARD = "*";
		public List<File> searchRoots;
		public String searchPattern = WILDCARD;
		public boolean wildcardSelected = true;
		public boolean caseSensitiveSelected = false;
		public String containsPattern = "";
		public boolean containsCaseSensitive = false;
		public boolean containsWildcardSelected = false;
		/**
		 * -1 marks an unset limit. hasBefore and hasAfter test >= 0, so any non-negative epoch
		 * millisecond value, 0 included, counts as set.
		 */
		public long before = -1;
		public long after = -1;

		public SearchParameters(List<File> searchRoots) {
			this.searchRoots = searchRoots;
		}

		@Override
		public String toString() {
			// Omits searchRoots and both date limits.
			return "searchPattern=" + searchPattern + " wc=" + wildcardSelected
					+ " cs=" + caseSensitiveSelected + " containsPattern="
					+ containsPattern + " containsCs=" + containsCaseSensitive
					+ " containsWild=" + containsWildcardSelected;
		}

		@Override
		public Object clone() {
			try {
				SearchParameters sp = (SearchParameters) super.clone();
				if (searchRoots != null)
					sp.searchRoots = new ArrayList<File>(searchRoots);
				return sp;
			} catch (CloneNotSupportedException e) {
				log.log(Level.SEVERE, "exception", e);
				return null;
			}
		}

		/**
		 * True only when wildcards are on and the trimmed pattern is exactly "*", so " * " counts
		 * too. With wildcards off, "*" is a literal character and this is false.
		 */
		public boolean matchesAllNames() {
			return wildcardSelected
					&& (searchPattern != null && WILDCARD.equals(searchPattern
							.trim()));
		}

		/**
		 * A null, empty or blank contents pattern means no contents filter. A lone "*" means
		 * everything only when the contents wildcard box is ticked.
		 */
		public boolean matchesAllContents() {
			return containsPattern == null
					|| containsPattern.trim().length() == 0
					|| (containsWildcardSelected && WILDCARD
							.equals(containsPattern.trim()));
		}

		/**
		 * input must be non-null. Matching is case-insensitive unless caseSensitiveSelected is
		 * set, and the resulting regex carries no ^ or $ anchors.
		 */
		private Pattern createPattern(String input,
				boolean caseSensitiveSelected, boolean wildcardSelected) {
			String regex;
			if (wildcardSelected) {
				StringBuilder sb = new StringBuilder();
				char[] c = input.toCharArray();
				char WC = WILDCARD.charAt(0);
				int from = 0;
				// Each star flushes the literal text since the previous star, skipped when empty
				// as with two adjacent stars, quotes it and appends .*; from then points just past
				// that star.
				for (int i = 0; i < c.length; i++) {
					char c1 = c[i];
					if (c1 == WC) {
						String s = input.substring(from, i);
						if (s.length() > 0) {
							sb.append(Pattern.quote(s));
						}
						from = i + 1;
						sb.append(".*");
					}
				}
				// The loop never flushes the text after the last star, or the whole input when
				// there is no star, so it is added here; input ending in a star has no tail.
				// Example: "a*b.txt" gives \Qa\E.*\Qb.txt\E, "*" gives .*, and "x**" gives
				// \Qx\E.*.* .
				if (!input.endsWith("*")) {
					int wcIndex = input.lastIndexOf("*");
					String s;
					if (wcIndex == -1) {
						s = input;
					} else {
						s = input.substring(wcIndex + 1);
					}
					if (s.length() > 0) {
						sb.append(Pattern.quote(s));
					}
				}
				regex = sb.toString();
			} else {
				// Without wildcards every character, star included, is matched literally.
				regex = Pattern.quote(input);
			}
			int flags = 0;
			if (!caseSensitiveSelected) {
				// Pattern.CASE_INSENSITIVE on its own folds only US-ASCII letters.
				flags |= Pattern.CASE_INSENSITIVE;
			}
			log.fine("converted input=" + input + " to regex=" + regex);
			return Pattern.compile(regex, flags);
		}

		public Pattern createSearchPattern() {
			return createPattern(searchPattern, caseSensitiveSelected,
					wildcardSelected);
		}

		/**
		 * containsPattern must not be null here, although matchesAllContents accepts null.
		 */
		public Pattern createContainsPattern() {
			return createPattern(containsPattern, containsCaseSensitive,
					containsWildcardSelected);
		}

		public boolean hasAfter() {
			return after >= 0;
		}
		public boolean hasBefore() {
			return before >= 0;
		}
	}

	/**
	 * Splits the roots field on File.pathSeparator, a colon on Unix-like systems and a semicolon
	 * on Windows. Each entry is trimmed, and only existing paths are kept, in typed order with
	 * duplicates kept. An empty field gives one empty entry, and new File("") does not exist, so
	 * the result is an empty list that the Find listener reports as an error.
	 */
	private List<File> readSearchRoots() {
		String paths = searchRootsField.getText();
		String[] fpaths = paths.split(File.pathSeparator);
		List<File> l = new ArrayList<File>(fpaths.length);
		for (String fp : fpaths) {
			File f = new File(fp.trim());
			if (f.exists()) {
				l.add(f);
			}
		}
		return l;
	}

	/**
	 * Display form for readSearchRoots: absolute paths joined by File.pathSeparator with no
	 * trailing separator. An empty list gives an empty string, and relative roots come back
	 * absolute.
	 */
	private String getSearchText(List<File> searchRoots) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<File> iterator = searchRoots.iterator(); iterator
				.hasNext();) {
			File file = iterator.next();
			sb.append(file.getAbsolutePath());
			if (iterator.hasNext()) {
				sb.append(File.pathSeparator);
			}
		}
		return sb.toString();
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) {
			getRootPane().setDefaultButton(find);
			if (!beenSeenBefore) {
				patternField.selectAll();
				patternField.requestFocus();
				beenSeenBefore = true;
			}
		}
	}

	/**
	 * Called after the dialog has disposed itself, with parameters whose searchRoots holds at
	 * least one existing path.
	 */
	public abstract void onFindPressed(SearchParameters sp);
}
