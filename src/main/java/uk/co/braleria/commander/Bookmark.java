/*
 * Wraps a plain bean holding a bookmark's name and one or two folder paths as settable properties.
 * The bean converts itself into a bookmark of the bookmarks package, with one folder or with two
 * depending on whether the second path is set.
 */
package uk.co.braleria.commander;

import java.io.File;
import java.util.logging.Logger;

public class Bookmark {
	private static final Logger log = Logger.getLogger(Bookmark.class.getName());

	public static class BookmarkBean {
		private String f1name;
		private String f2name;
		private String name;

		/**
		 * Leaves every field null; at least the first path must be set before createBookmark,
		 * since new File(null) throws NullPointerException.
		 */
		public BookmarkBean() {
		}

		public BookmarkBean(String f1name, String f2name, String name) {
			this.f1name = f1name;
			this.f2name = f2name;
			this.name = name;
		}

		public String getF1name() {
			return f1name;
		}

		public String getF2name() {
			return f2name;
		}

		public void setF2name(String f2name) {
			this.f2name = f2name;
		}

		public void setF1name(String f1name) {
			this.f1name = f1name;
		}

		/**
		 * Sets the first path, exactly as setF1name does.
		 */
		public void setFname(String f1name) {
			setF1name(f1name);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public uk.co.braleria.commander.bookmarks.Bookmark createBookmark() {
			// A null second path gives a single-folder bookmark; otherwise both paths are passed.
			if (f2name == null) {
				return uk.co.braleria.commander.bookmarks.Bookmark.createBookmark(name, new File(f1name));
			} else {
				return uk.co.braleria.commander.bookmarks.Bookmark.createBookmark(name, new File(f1name), new File(
				f2name));
			}
		}

	}
}
