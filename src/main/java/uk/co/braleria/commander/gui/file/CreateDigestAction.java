/*
 * Computes a message digest over each selected file, using the algorithm named when the action is
 * built, and shows the hex results in an HTML dialog. actionPerformed gathers the selected files,
 * looks up the algorithm and hands both to showDigest. showDigest blocks the panel's input with a
 * cancel option and reads the files on a SwingWorker3 thread. The worker's construct builds the
 * report, or returns the exception it hit. finished then unblocks input and chooses between doing
 * nothing on cancel, showing an error message, or opening the dialog.
 */
package uk.co.braleria.commander.gui.file;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ns.TaskTimer;
import ns.gui.SwingWorker3;

import org.apache.commons.codec.binary.Hex;

import uk.co.braleria.commander.gui.HtmlDialog;
import uk.co.braleria.commander.io.FileUtils;

public class CreateDigestAction extends AbstractAction {

	private static final Logger log = Logger
			.getLogger(CreateDigestAction.class.getName());

	private DirectoryPanel directoryPanel;
	
	/**
	 * Field initializers run after the super constructor, so this picks up the "Calculate ...
	 * digest" name that constructor set.
	 */
	private final String title = (String) this.getValue(NAME);
	/**
	 * Algorithm name given to MessageDigest.getInstance and repeated in progress messages.
	 */
	private String digest;
	
	public CreateDigestAction(DirectoryPanel directoryPanel, String digestName) {
		super("Calculate " + digestName + " digest");
		this.directoryPanel = directoryPanel;
		digest = digestName;
	}

	public void actionPerformed(ActionEvent e) {
		List<Vfile> l = directoryPanel.getSelectedVfiles( true,
				true, false);
		List<File> fs = Vfile.getFiles(l);
		FileUtils.getInstance().weed(fs, false, true);
		if (!fs.isEmpty()) {
			try {
				// An unknown algorithm name ends up in the catch below and is shown to the user
				// rather than thrown.
				MessageDigest md = MessageDigest.getInstance(digest);
				showDigest(fs, md);
			} catch (NoSuchAlgorithmException e1) {
				log.log(Level.WARNING, "exception", e1);
				JOptionPane.showMessageDialog(directoryPanel,
						"Couldn't find that digest!", title, JOptionPane.OK_OPTION);
			}
		} else {
			JOptionPane.showMessageDialog(directoryPanel, "Please some fs",
					title, JOptionPane.OK_OPTION);
		}
	}
	/**
	 * Counts down the files left. With 3 files the message reads "3 files", then "2 files", and
	 * then the last file's own name once filesToGo is 1.
	 */
	private String getMessage(File file, int filesToGo) {
		
		String s; 
		if(filesToGo == 1){
			s = file.getName();
		}else{
			s = filesToGo + " files";
		}
		
		return "Calculating " + digest + " digest for " + s;
	}
	
	public void showDigest(final List<File> files,  final MessageDigest md){
		directoryPanel.blockInputWithCancel(getMessage(files.get(0) ,files.size()));
		
		SwingWorker3 sw3 =new SwingWorker3(){
			
			@Override
			public Object construct() {
				try {
					StringBuffer sb = new StringBuffer();
					sb.append("<html>");
					sb.append("<pre>");
					int filesToGo = files.size();
					TaskTimer tt = new TaskTimer();
					for ( File f : files) {
						// Post-decrement, so the first file's message still shows the full count.
						directoryPanel.updateBlockMessage(getMessage(f, filesToGo--));
						InputStream is = new BufferedInputStream(new FileInputStream(f));
						try{
							byte[] buf = new byte[ 10240];
							int count = -1;
							while(-1 != (count = is.read(buf))){
								// Cancellation is polled once per 10240-byte chunk. Returning null
								// leaves finished to see wasCancelled and show nothing.
								if(directoryPanel.wasCancelled()){
									return null;
								}
					        	md.update(buf, 0, count);
					        }
						} finally {
							is.close();
						}
					    // digest() also resets md, so the same instance can be reused for the next
					    // file without mixing their bytes.
					    byte[] bytes = md.digest();
					    String hex = new String(Hex.encodeHex( bytes));
					    // The ampersand is replaced first, so the & inside the later &lt; and &gt;
					    // is not escaped a second time.
					    sb.append("<b>" + f.getName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + ":</b> " + hex +"<br>");
					}
					sb.append("</pre></html>");
					log.fine("took " + tt.stopString() + " to calc " + digest + " digest for " + files.size() + " files");
					return sb.toString();
				} catch (Exception e1) {
					log.log(Level.WARNING, "e1", e1);
					// Returning the exception instead of throwing it lets finished tell a failure
					// from a report by its type.
					return e1;
				}
			}
			@Override
			public void finished() {
				directoryPanel.unblockInput();
				if (directoryPanel.wasCancelled()) {
					return;
				}
				if (get() instanceof Exception) {
					JOptionPane.showMessageDialog(directoryPanel,
							"couldn't gather data:\n"
									+ ((Exception) get()).getMessage(), title,
							JOptionPane.OK_OPTION);
					return;
				}
				
				// The dialog's owner is the window that holds the panel, cast to Frame.
				Window f = SwingUtilities.getWindowAncestor(directoryPanel);
				
				HtmlDialog td = new HtmlDialog((Frame) f, title, false);
				td.loadHtml((String) get());
				td.setSize(500, 300);
				td.setLocationRelativeTo(directoryPanel);
				td.setVisible(true);

			}
		};
	
		sw3.start();
	}
}
