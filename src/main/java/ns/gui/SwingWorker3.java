package ns.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**abstract class for performing tasks that may take some time on a separate thread,<br>
In particular:-<br>
-uses a thread so can cancel if you want, and the ui does not block.<br>
-makes the attached component show a wait cursor while the task runs, optionally covering a frame with a glasspane that absorbs mouse and key events<br>
-optionally shows a progress dialog while the task runs, disposing it at the end if requested<br>
-for use e.g. in this scenario;<br>
<pre>JButton b=...
b.addActionListener(new ActionListener(){
		actionPerformed(ActionEvent e)
					{
					SwingWorker3 sw=new SwingWorker3((Component)e.getSource())
					{
					public Object construct()
						{
						sleep(10000);
						return null;
						}
					};
					sw.start();
					}
				});</pre>
*/
public abstract class SwingWorker3 {
	private static final Logger log = Logger.getLogger(
			SwingWorker3.class.getName());
	
	private Object value; // see getValue(), setValue()
	private ThreadVar threadVar;
	/**the progress dialog this associates with - displayed during thread processing, disposed at end (if set)*/
	private Window progressDialog;
	/**<b>default</b> false. whether the progress dialog is disposed when the task finishes*/
	private boolean disposeOnFinish;
	/**used if this component is a frame */
	private boolean setglasspane;	
	/** the previous cursor, associated with this.gp if not null */
	private Cursor previousComponentCursor;
	/** the component this is attached to */
	Component gp;
	
	private static class ThreadVar {
		private Thread thread;
		
		ThreadVar(Thread t) {
			thread = t;
		}
		
		synchronized Thread get() {
			return thread;
		}
		
		synchronized void clear() {
			thread = null;
		}
	}
	
	protected synchronized Object getValue() {
		return value;
	}
	
	private synchronized void setValue(Object x) {
		value = x;
	}
	
	/**
	 * Compute the value to be returned by the <code>get</code> method.
	 */
	public abstract Object construct();
	
	/**
	 * interrupts the thread calling <code>Thread.interrupt();</code>
	 */
	public void interrupt() {
		Thread t = threadVar.get();
		if (t != null) {
			t.interrupt();
		}
		threadVar.clear();
	}
	
	/**
	 * Return the value created by the <code>construct</code> method. Returns
	 * null if either the constructing thread or the current thread was
	 * interrupted before a value was produced.
	 * 
	 * @return the value created by the <code>construct</code> method
	 */
	public Object get() {
		while (true) { // keep trying if we're interrupted
			Thread t = threadVar.get();
			if (t == null) {
				return getValue();
			}
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt(); // propagate
				return null;
			}
		}
	}
	
	/**
	 * Create a new SwingWorker3.
	 */
	public SwingWorker3() {
		final Runnable doFinished = new Runnable() {
			public void run() {
				finished();
			}
		};
		
		final Runnable doRestoreCursor = new Runnable() {
			public void run() {
				restoreCursor();
			}
		};
		
		Runnable doConstruct = new Runnable() {
			public void run() {
				try {
					setValue(construct());
				} finally {
					threadVar.clear();
					SwingUtilities.invokeLater(doRestoreCursor);
					SwingUtilities.invokeLater(doFinished);
				}
			}
		};
		
		Thread t = new Thread(doConstruct);
		threadVar = new ThreadVar(t);
	}
	
	/**
	 * sets the progress dialog. it is made visible when the worker is started
	 * @param disposeOnFinish ->set this to dispose the progress dialog when the task finishes
	 */
	public SwingWorker3(Window progressDialog,boolean disposeOnFinish) {
		this(progressDialog);
		this.progressDialog=progressDialog;
		this.disposeOnFinish=disposeOnFinish;
		
	}
	
	/**
	 * c will be set to wait cursor when the worker is started, and its
	 * previous cursor restored when the task finishes
	 */
	public SwingWorker3(Component c) {
		this();
		gp = c;
		previousComponentCursor = c.getCursor();
	}
	
	/**
	 * @param setglasspane use a glasspane which makes other components insensitive while the frame is busy?<br>
	 * (used for protecting this frame while a process is being handled)
	 */
	public SwingWorker3(JFrame c, boolean setglasspane) {
		this(c);
		this.setglasspane = setglasspane;
	}
	
	/**
	 * Start the worker thread.
	 */
	public void start() {
		if (gp != null) {		
			log.fine("sw3 setting wait cursor");
			if (setglasspane) {
				final JPanel glassPane = new JPanel();
				glassPane.setOpaque(false);
				glassPane.addMouseListener(new MouseAdapter() {
				});
				glassPane.addKeyListener(new KeyAdapter() {
				});
				log.fine("glasspane set visible");
				((JFrame) gp).setGlassPane(glassPane);
				gp= glassPane;
				gp.setVisible(true);
			}
			gp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		}
		
		Thread t = threadVar.get();
		if (t != null) {
			t.start();			
		}
		if (progressDialog!=null){
			progressDialog.setVisible(true);
			}
	}
	
	/**
	 * Called on the event dispatching thread (not on the worker thread) after
	 * the <code>construct</code> method has returned or thrown.
	 */
	public void finished() {
	}
	
	/** restore cursor to the previous component*/
	public void restoreCursor() {
		try {
			log.fine("finished called in sw gp=null="+(gp==null));
		if (gp != null) {
			if (setglasspane) {
				log.fine("glasspane set visible false");
				gp.setVisible(false);	
			}
					
			gp.setCursor(previousComponentCursor);
			
			log.fine("set cursor to original");
		}
		if (progressDialog!=null&&disposeOnFinish){
			progressDialog.dispose();
			}
		} catch (Exception e){   log.log(Level.WARNING,"",e);}
		
	}
}
