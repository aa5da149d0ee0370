package uk.co.braleria.commander.bookmarks;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.braleria.commander.Bookmark.BookmarkBean;
import uk.co.braleria.commander.Main;
import uk.co.braleria.commander.Url;

public class BookmarkReader {

  public static final Logger log = Logger.getLogger(BookmarkReader.class.getName());

  private static BookmarkReader instance = new BookmarkReader();

  public static BookmarkReader getInstance() {
    return instance;
  }

  private BookmarkReader() { }

  private File bookmarksFile() {
    File homeDir = new File(System.getProperty("user.home"));
    File commanderDir = new File(homeDir, ".commanderbond");
    return new File(commanderDir, "bookmarks.xml");
  }

  public void saveBookmarks(TreeModel bookmarks) {
    try {
      writeBookmarks(bookmarks, bookmarksFile());
    } catch (ParserConfigurationException e) {
      log.log(Level.WARNING, "couldn't save bookmarks", e);
    } catch (TransformerException e) {
      log.log(Level.WARNING, "couldn't save bookmarks", e);
    } catch (IOException e) {
      log.log(Level.WARNING, "couldn't save bookmarks", e);
    }
  }

  private void addLocationElement(Document d, Element parent, Url url, String target) {
    Element e = d.createElement("location");
    e.setAttribute("url",  url.stringify());
    e.setAttribute("target", target);
    parent.appendChild(e);
  }

  public DefaultTreeModel readBookmarks(final boolean addSaveListener) {
    DefaultTreeModel dtm = null;
    try {
      File f = bookmarksFile();
      if (f.exists()) {
        dtm = readBookmarks(f);
      } else {
        Preferences p = Preferences.userNodeForPackage(Main.class);
        String bookmarkString = p.get("bookmarks", "");
        List l = read(bookmarkString);
        dtm = convertList(l);
      }
    } catch (Exception e) {
      log.log(Level.WARNING, "read bms", e);
      List l = Collections.emptyList();
      dtm = convertList(l);
    }
    if (addSaveListener) {
      final DefaultTreeModel dtm1 = dtm;
      dtm.addTreeModelListener(new TreeModelListener() {
        private void save() {
          log.fine("saving bookmarks in response to treechagne");
          saveBookmarks(dtm1);
        }
        public void treeNodesChanged(TreeModelEvent e) {
          save();
        }
        public void treeNodesInserted(TreeModelEvent e) {
          save();
        }
        public void treeNodesRemoved(TreeModelEvent e) {
          save();
        }
        public void treeStructureChanged(TreeModelEvent e) {
          save();
        }
      });
    }
    return dtm;
  }

  private DefaultTreeModel convertList(List<Bookmark> l) {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    for (Bookmark b : l) {
      root.add(new DefaultMutableTreeNode(b, true));
    }
    return new DefaultTreeModel(root);
  }

  private DefaultTreeModel readBookmarks(File fromFile)
          throws IOException, ParserConfigurationException, SAXException {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // the bookmarks file needs no external entities
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser sp = spf.newSAXParser();
    InputStream is = new BufferedInputStream(new FileInputStream(fromFile));
    try {
      final DefaultMutableTreeNode root = new DefaultMutableTreeNode(new Bookmark(""));
      final DefaultTreeModel dtm = new DefaultTreeModel(root);
      sp.parse(is, new DefaultHandler() {
        Bookmark b;
        DefaultMutableTreeNode parent = root;

        public void endElement (String uri, String localName,
                        String qName) {
          if ("directory".equals(qName)) {
            parent = ((DefaultMutableTreeNode) parent.getParent());
            if (parent == null) parent = root;
          }
        }
        public void startElement(String uri, String localName,
                        String qName, Attributes attributes) {
          if ("directory".equals(qName)) {
            b = new Bookmark();
            String name = attributes.getValue("name");
            b.setName(name);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(b);
            parent.add(node);
            parent = node;
          } else if ("bookmark".equals(qName)) {
            b = new Bookmark();
            String name = attributes.getValue("name");
            b.setName(name);
            parent.add(new DefaultMutableTreeNode(b));
          } else if ("location".equals(qName)) {
            String target = attributes.getValue("target");
            try {
              if ("left".equals(target)) b.setF1(Url.getUrl(attributes.getValue("url")));
              else if ("right".equals(target)) b.setF2(Url.getUrl(attributes.getValue("url")));
            } catch (NullPointerException e) {
              log.warning("encountered location el but bookmark was null!");
            }
          }
        }
      });
      return dtm;
    } finally {
      is.close();
    }
  }

  private void writeBookmarks(final TreeModel bookmarks, File toFile)
            throws ParserConfigurationException, IOException, TransformerException {
    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    final Document d = db.newDocument();
    final Element rootXmlElement = d.createElement("bookmarks");
    d.appendChild(rootXmlElement);

    Runnable treeWriter = new Runnable() {
      public void run() {
        DefaultMutableTreeNode rootDmtn = (DefaultMutableTreeNode) bookmarks.getRoot();
        if (rootDmtn != null) {
          for (int i = 0; i < rootDmtn.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) rootDmtn.getChildAt(i);
            writeNode(rootXmlElement, child);
          }
        }
      }
      private void writeNode(Element parentXmlElement, DefaultMutableTreeNode dmtn) {
        Bookmark b = (Bookmark) dmtn.getUserObject();
        if (!dmtn.isLeaf()) {
          Element bkEl = d.createElement("directory");
          bkEl.setAttribute("name", b.getName());
          parentXmlElement.appendChild(bkEl);
          for (int i = 0; i < dmtn.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) dmtn.getChildAt(i);
            writeNode(bkEl, child);
          }
        } else {
          Element bkEl = d.createElement("bookmark");
          parentXmlElement.appendChild(bkEl);
          bkEl.setAttribute("name", b.getName());
          Url url1val = b.getF1();
          if (url1val != null) addLocationElement(d, bkEl, url1val, "left");
          Url url2val = b.getF2();
          if (url2val != null) addLocationElement(d, bkEl, url2val, "right");
        }
      }
    };
    treeWriter.run();
    Transformer t = TransformerFactory.newInstance().newTransformer();
    if (!toFile.exists()) {
      File parent = toFile.getParentFile();
      log.fine("creating parent=" + parent);
      log.fine("result=" + parent.mkdirs());
    } else {
      log.finer("parent exists");
    }
    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(toFile));
    DOMSource source = new DOMSource(d.getDocumentElement());
    t.transform(source, new StreamResult(os));
    os.close();
  }

  private List<Bookmark> read(String s) {
    if (s != null && s.trim().length() > 0) {
      try {
        log.finer("decode s=" + s);
        XMLDecoder d = new XMLDecoder(
                new ByteArrayInputStream(s.getBytes("UTF8")));

        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        try {
          do {
            BookmarkBean b = (BookmarkBean) d.readObject();
            if (b != null) {
              bookmarks.add(b.createBookmark());
            }
          } while (true);
        } catch (ArrayIndexOutOfBoundsException e) {
          // caused by end of file
          d.close();
          log.fine("read bookmarks=" + bookmarks);
          return bookmarks;
        }
      } catch (UnsupportedEncodingException e) {
        log.log(Level.WARNING, "unsupported encoding utf8", e);
      } catch (ClassCastException e) {
        log.log(Level.WARNING, "ClassCastException", e);
      } catch (Exception e) {
        log.log(Level.WARNING, "Exception", e);
      }
    }
    return new ArrayList<Bookmark>();
  }

  private String write(List<Bookmark> bookmarks) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XMLEncoder e = new XMLEncoder(baos);
    for (Bookmark b : bookmarks) {
      e.writeObject(b.getBean());
    }
    e.close();
    try {
      String s = new String(baos.toByteArray(), "UTF8");
      log.finer("wrote bookmarks=" + s);
      return s;
    } catch (UnsupportedEncodingException e1) {
      log.log(Level.WARNING, "unsupported encoding utf8", e1);
      return null;
    }
  }

}
