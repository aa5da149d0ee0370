package uk.co.braleria.commander.bookmarks;

import java.util.logging.Logger;

import uk.co.braleria.commander.Bookmark.BookmarkBean;
import uk.co.braleria.commander.Url;

public class Bookmark implements Cloneable {

  private static final Logger log = Logger.getLogger(Bookmark.class.getName());

  private Url f1;
  private Url f2;
  private String name;

  public Bookmark() {
  }

  public Bookmark(String name) {
    this.name = name;
  }

  public boolean isDirectory() {
    return f1 == null && f2 == null;
  }

  public Url getF1() {
    return f1;
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public Url getF2() {
    return f2;
  }

  public boolean isSuperBookmark() {
    return f2 != null;
  }

  public void setF2(Url f2) {
    this.f2 = f2;
  }

  public String getName() {
    return this.name;
  }

  public void setF1(Url f) {
    this.f1 = f;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String toString() {
    return "f1=" + f1 + " f2=" + f2 + " name=" + this.name;
  }

  public BookmarkBean getBean() {
    return new BookmarkBean(toString(f1), toString(f2), this.name);
  }

  private String toString(Url f1) {
    if (f1 == null) return null;
    return f1.stringify();
  }

  public static Bookmark createBookmark(Url f, Url f2, String name) {
    Bookmark bookmark = new Bookmark();
    bookmark.f1 = f;
    bookmark.f2 = f2;
    bookmark.name = name;
    return bookmark;
  }



}
