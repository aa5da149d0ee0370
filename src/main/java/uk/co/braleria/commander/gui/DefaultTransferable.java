/*
 * A Transferable that serves data from a map keyed by DataFlavor: the constructor registers one
 * flavor, addData registers more, and every query and lookup answers from that map.
 */
package uk.co.braleria.commander.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class DefaultTransferable implements Transferable {
  public final static Logger log=Logger.getLogger(DefaultTransferable.class.getName());

  private Map<DataFlavor,Object> dataMap = new HashMap<DataFlavor,Object>();

  public DefaultTransferable(DataFlavor df, Object transferData) {
    addData(df, transferData);
  }
  /** add data we support */
  public void addData(DataFlavor df, Object transferData) {
    // Adding a flavor already present replaces its data.
    dataMap.put(df, transferData);
  }


  @Override
  public DataFlavor[] getTransferDataFlavors() {
    // HashMap keys have no set order, so flavors are not returned in the order they were added.
    Set<DataFlavor> dataFlavors = dataMap.keySet();
    return dataFlavors.toArray(new DataFlavor[dataFlavors.size()]);
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return dataMap.containsKey(flavor);
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    if (!isDataFlavorSupported(flavor))
      throw new UnsupportedFlavorException(flavor);
    return dataMap.get(flavor);
  }
}
