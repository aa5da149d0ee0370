package uk.co.braleria.commander;

import java.awt.event.InputEvent;
import java.util.logging.Logger;

import ns.MacApp;

import uk.co.braleria.commander.gui.CommanderFrame;

public class Main {

  public static final Logger log = Logger.getLogger(Main.class.getName());
  public static int ctrl_mask;

  static {
    if (MacApp.isMac()) {
      log.fine("mac!");
      ctrl_mask = InputEvent.META_MASK;
    } else {
      ctrl_mask = InputEvent.CTRL_MASK;
    }
  }

  public static String getCtrlName() {
    return MacApp.isMac() ? "\u2318" : "CTRL";
  }

  public static void main(String[] args) {
    log.fine("main ctrl_mask=" + ctrl_mask);
    CommanderFrame cf = new CommanderFrame();
    cf.setVisible(true);
    cf.setDividerLocation(0.5f);
    Url u1 = null;
    Url u2 = null;
    if (args.length > 0) u1 = getUrl(args[0]);
    if (args.length > 1) u2 = getUrl(args[1]);
    cf.loadDefaultFiles(u1, u2);
    cf.setDefaultFocus();
  }

  private static Url getUrl(String args) {
      return Url.getUrl(args);
  }


}
