package uk.co.braleria.commander;

import java.io.File;
import java.util.logging.Logger;

public class Bookmark {
  private static final Logger log = Logger.getLogger(Bookmark.class.getName());

  /**
   * Bean form of a bookmark, as stored with XMLEncoder in the preferences.
   */
  public static class BookmarkBean {
    private String f1name;
    private String f2name;
    private String name;

    public BookmarkBean() {}

    public BookmarkBean(String fname, String f2name, String name) {
      this.f1name = fname;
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
     * Alias of setF1name.
     */
    public void setFname(String f1name) {
      setF1name(f1name);
    }

    public String getName() {
      return this.name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public uk.co.braleria.commander.bookmarks.Bookmark createBookmark() {
      return uk.co.braleria.commander.bookmarks.Bookmark.createBookmark(getUrl(f1name),
              getUrl(f2name), this.name);
    }

    private Url getUrl(String s) {
      if (s == null) return null;
      return Url.getUrl(new File(s));
    }
  }

}
