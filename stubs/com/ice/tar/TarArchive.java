/*
 * Stands in for javatar 2.5's com.ice.tar.TarArchive, which lacks the members
 * CommanderBond calls (a ProgressDisplay, listing and extracting that stop when
 * the InputBlocker is cancelled, extraction returning the top-level files).
 * Written from its callers (gui/file/ListTarAction, gui/file/DirectoryPanel);
 * the tar reading is left to javatar 2.5's TarInputStream and TarEntry.
 */
package com.ice.tar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import uk.co.braleria.commander.gui.InputBlocker;
import uk.co.braleria.commander.gui.ProgressDisplay;

public class TarArchive {
	private static final Logger log = Logger.getLogger(TarArchive.class.getName());

	public enum ListMode {
		/** extractContents returns only the files and dirs made directly in the destination dir */
		topLevelOnly
	}

	private final TarInputStream tarIn;

	private boolean keepOldFiles;

	private ProgressDisplay progressDisplay;

	public TarArchive(InputStream in) {
		this.tarIn = new TarInputStream(in);
	}

	/** true: existing files are not overwritten */
	public void setKeepOldFiles(boolean keepOldFiles) {
		this.keepOldFiles = keepOldFiles;
	}

	public void setTarProgressDisplay(ProgressDisplay progressDisplay) {
		this.progressDisplay = progressDisplay;
	}

	/** tells the progress display the name of each entry, until the end or the blocker is cancelled */
	public void listContents(InputBlocker ib) throws IOException {
		for (TarEntry entry = tarIn.getNextEntry(); entry != null; entry = tarIn.getNextEntry()) {
			if (ib.wasCancelled()) {
				log.fine("listing cancelled");
				return;
			}
			progressMade(entry.getName());
		}
	}

	/** extracts into destDir, until the end or the blocker is cancelled; returns the top-level files made */
	public List<File> extractContents(File destDir, InputBlocker ib, ListMode mode) throws IOException {
		final List<File> topLevel = new ArrayList<File>();
		for (TarEntry entry = tarIn.getNextEntry(); entry != null; entry = tarIn.getNextEntry()) {
			if (ib.wasCancelled()) {
				log.fine("extraction cancelled");
				break;
			}
			String name = entry.getName();
			File destFile = new File(destDir, name.replace('/', File.separatorChar));
			if (entry.isDirectory()) {
				destFile.mkdirs();
			} else if (keepOldFiles && destFile.exists()) {
				log.fine("keeping old file=" + destFile);
				continue;
			} else {
				destFile.getParentFile().mkdirs();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
				try {
					tarIn.copyEntryContents(out);
				} finally {
					out.close();
				}
			}
			progressMade(name);
			String top = topLevelName(name);
			if (top != null && !topLevel.contains(new File(destDir, top))) {
				topLevel.add(new File(destDir, top));
			}
		}
		return topLevel;
	}

	public void closeArchive() throws IOException {
		tarIn.close();
	}

	private void progressMade(String mess) {
		if (progressDisplay != null) {
			progressDisplay.progressMade(mess);
		}
	}

	/** first part of an entry name, "./" skipped; null for "./" itself */
	private static String topLevelName(String name) {
		for (String part : name.split("/")) {
			if (!part.isEmpty() && !part.equals(".")) {
				return part;
			}
		}
		return null;
	}
}
