package uk.co.braleria.commander.bookmarks;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.jdom.Element;

/**
 * Bookmark class to store file and view bookmarks for JCommander
 */
public class Bookmark implements Cloneable {
  private static final Logger log = Logger.getLogger(Bookmark.class.getName());
  private Element el;
  private List<File> files;
  private String name;
  private boolean isPanelBookmark;

  public Bookmark() {
  }

  public Bookmark(String name) {
    this.name = name;
  }

  public boolean isDirectory() {
    return this.files == null && this.el == null;
  }

  public Object clone() throws CloneNotSupportedException {
    Bookmark clone = (Bookmark) super.clone();
    if (this.el != null) {
      clone.el = (Element) this.el.clone();
    }
    return clone;
  }

  public boolean isViewBookmark() {
    return !isDirectory() && el != null;
  }

  public Element getEl() {
    return el;
  }

  public List<File> getFiles() {
    return this.files;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String toString() {
    return "bookmark name=" + this.name + " isdir=" + isDirectory() + " isSuper=" + isViewBookmark();
  }

  public static Bookmark createBookmark(String name, File... files) {
    Bookmark b = new Bookmark(name);
    b.files = new ArrayList<File>(Arrays.asList(files));
    return b;
  }

  public static Bookmark createBookmark(String name, Element el) {
    Bookmark b = new Bookmark(name);
    b.el = el;
    b.isPanelBookmark = "viewstate".equals(b.el.getName());
    return b;
  }

  public Element writeBookmark() {
    if (isDirectory()) {
      Element el = new Element("directory");
      el.setAttribute("name", this.name);
      return el;
    } else {
      Element el = new Element("bookmark");
      el.setAttribute("name", this.name);
      if (isViewBookmark()) {
        Element state = new Element("state");
        el.addContent(state);
        state.addContent((Element) this.el.clone());
      } else {
        for (File f : this.files) {
          Element fileEl = new Element("file");
          fileEl.setAttribute("path", f.getAbsolutePath());
          el.addContent(fileEl);
        }
      }
      return el;
    }
  }

  public boolean isSinglePanelBookmark() {
    return this.isPanelBookmark;
  }

  public static Bookmark createBookmark(Element bookmarkElement) {
    Bookmark b = new Bookmark(bookmarkElement.getAttributeValue("name"));
    String name = bookmarkElement.getName();
    if ("directory".equals(name)) {
      return b;
    }
    Element stateEl;
    if ((stateEl = bookmarkElement.getChild("state")) != null) {
      //restore state
      b.el = (Element) ((Element) stateEl.getChildren().get(0)).clone();
      b.isPanelBookmark = "viewstate".equals(b.el.getName());
      log.finest("bname=" + b.el.getName());
      return b;
    }
    for (Object child : bookmarkElement.getChildren()) {
      if (child instanceof Element) {
        Element el = (Element) child;
        if ("file".equals(el.getName())) {
          b.addFile(new File(el.getAttributeValue("path")));
        } else if ("location".equals(el.getName())) {
          //older "location" elements store a url instead of a path
          String urlValue = el.getAttributeValue("url");
          File f;
          if (urlValue.startsWith("file:")) {
            //convert the url to a file
            try {
              URL u = new URL(urlValue);
              f = new File(u.getFile());
            } catch (MalformedURLException e) {
              log.warning("couldn't convert converted urltext=" + urlValue + " to file ignoring!");
              f = null;
            }
          } else {
            f = new File(urlValue);
          }
          if (f != null) {
            b.addFile(f);
          }
        }
      }
    }
    return b;
  }

  public void addFile(File file) {
    if (this.files == null) {
      this.files = new ArrayList<File>();
      this.el = null;
    }
    this.files.add(file);
  }
}
