/*
 * Builds a form for entering a filename. The label runs across the top, a 40-column text field
 * fills the centre, and the two buttons sit right-aligned along the bottom, all with 6-pixel gaps
 * and margins. The panel attaches no listeners itself, so the buttons do nothing until a caller
 * reaches them through the getters and adds handlers.
 */
package uk.co.braleria.commander.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Form to enter the name of a new file: a message, the filename field, and Create and Cancel buttons.
 */
public class CreateFilePanel extends JPanel {
  private final JLabel messageLabel = new JLabel("Filename:");
  private final JTextField filenameField = new JTextField(40);
  private final JButton createButton = new JButton("Create");
  private final JButton cancelButton = new JButton("Cancel");

  public CreateFilePanel() {
    super(new BorderLayout(6, 6));
    setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    add(messageLabel, BorderLayout.NORTH);
    // Added with no constraint, so BorderLayout puts the field in the centre, where it takes any
    // spare space.
    add(filenameField);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(createButton);
    buttons.add(cancelButton);
    add(buttons, BorderLayout.SOUTH);
  }

  public JLabel getMessageLabel() {
    return messageLabel;
  }

  public JTextField getFilenameField() {
    return filenameField;
  }

  public JButton getCreateButton() {
    return createButton;
  }

  public JButton getCancelButton() {
    return cancelButton;
  }
}
