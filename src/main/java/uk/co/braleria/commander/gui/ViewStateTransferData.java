/*
 * Wraps one Commandule's saved view element, built by ViewPanel.getViewElement, in a "viewstate"
 * element and provides a DataFlavor for moving it as transfer data.
 */
package uk.co.braleria.commander.gui;

import java.awt.datatransfer.DataFlavor;

import org.jdom.Element;

/**
 * Holds the saved state of a view for data transfer.
 * 
 */
public class ViewStateTransferData {
	public static final DataFlavor dataFlavor = new DataFlavor(ViewStateTransferData.class,
			"CommanderBond saved view");

	/**
	 * The wrapper is not named "view", so ViewPanel.createViewPanel takes its wrapper branch and
	 * restores the inner "view" child.
	 */
	private Element viewElement = new Element(ELEMENTNAME);

	public static final String ELEMENTNAME = "viewstate";

	public ViewStateTransferData(Commandule c) {
		viewElement.getContent().add(ViewPanel.getViewElement(c));
	}

	public Element getViewElement() {
		return viewElement;
	}
	
	


}
