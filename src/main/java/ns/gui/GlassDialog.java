package ns.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.OverlayLayout;
import javax.swing.text.DefaultCaret;

/**non modal dialog that lies exactly on top of its parent frame.<br>
While visible it keeps the same location and size as the parent (moving or resizing either one moves or resizes the other),
and takes the focus back when the parent gains it.<br>
<br>
The parent frame is painted as the background of the dialog; if you want to fade it out by painting over it, call <code>setOverlayColor()</code>, with a color like <code>new Color(255,255,255,127)</code> <br>
<br>
Usage notes:-<br>
 -it is important that all the components on this are non opaque, and localised in a panel which will be the top most.<br>
<br>
*/
public class GlassDialog extends JDialog {
	private static Logger log = Logger.getLogger(GlassDialog.class.getName());
	
	private JFrame parent;
	/** holds the view panel on top of the background panel */
	private JPanel rootPan;
	/** holds the main panel */
	private JPanel viewPan = new JPanel();
	/*** @see #setOverlayColor */
	private Color overlayColor;
	
	/** sets the color painted over the image of the parent. customise this using the alpha component to get a transparent 
	obscurement of the parent content pane */
	public void setOverlayColor(Color c) {
		overlayColor = c;
	}
	
	private final FocusAdapter focus = new FocusAdapter() {
		public void focusGained(FocusEvent e) {
			if (isVisible()) {
				log.fine("foucAdapter focusGained");
				GlassDialog.this.requestFocus();
			}
		}
		
		public void focusLost(FocusEvent e) {
		}
	};
	
	private ComponentAdapter thisSizeMove = new ComponentAdapter() {
		public void componentMoved(ComponentEvent e) {
			if (parent.getX() != getX() || parent.getY() != getY()) {
				parent.setLocation(getX(), getY());
			}
		}
		
		public void componentResized(ComponentEvent e) {
			if (parent.getWidth() != getWidth() || parent.getHeight() != getHeight()) {
				parent.setSize(getWidth(), getHeight());
			}
		}
	};
	
	private ComponentListener parentSizeMove = new ComponentAdapter() {
		public void componentMoved(ComponentEvent e) {
			if (parent.getX() != getX() || parent.getY() != getY()) {
				setLocation(parent.getX(), parent.getY());
			}
		}
		
		public void componentResized(ComponentEvent e) {
			if (parent.getWidth() != getWidth() || parent.getHeight() != getHeight()) {
				setSize(parent.getWidth(), parent.getHeight());
			}
		}
	};
	
	/** frame is the parent. <br>overlaycolor is the initial color of the paint panel. <br>mainPanel is used as the display panel for holding messages+buttons+etc*/
	public GlassDialog(JFrame parent, Color overlayColor, JPanel mainPanel) {
		super(parent, parent.getTitle(), false);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.parent = parent;
		this.overlayColor = overlayColor;
		setUndecorated(false);
		rootPan = new JPanel();
		rootPan.setLayout(new OverlayLayout(rootPan));
		getContentPane().add(rootPan);
		rootPan.add(viewPan);
		rootPan.add(backPanel);
		setFocusable(true);
		viewPan.setOpaque(false);
		viewPan.setLayout(new BorderLayout());
		if (mainPanel != null) {
			setMainPanel(mainPanel);
		}
	}
	
	private void bindToParent(boolean b, JFrame parent) {
		if (b) {
			parent.addFocusListener(focus);
			addComponentListener(thisSizeMove);
			parent.addComponentListener(parentSizeMove);
		} else {
			parent.removeFocusListener(focus);
			removeComponentListener(thisSizeMove);
			parent.removeComponentListener(parentSizeMove);
		}
	}
	
	public void setVisible(boolean b) {
		if (b) {
			if (parent.getX() != getX() || parent.getY() != getY()) {
				setLocation(parent.getX(), parent.getY());
			}
			if (parent.getWidth() != getWidth() || parent.getHeight() != getHeight()) {
				setSize(parent.getWidth(), parent.getHeight());
			}
		}
		bindToParent(b, parent);
		super.setVisible(b);
	}
	
	public void paintAll(Graphics g) {
		super.paintAll(g);
		
	}
	
	/**
	 * draws the background of the parent frame dimmed or non dimmed, for use in
	 * background panel
	 */
	private JPanel backPanel = new JPanel() {
		/**
		 * if overlaycolor==null it doesn't paint over the parent panels
		 * contentpane.
		 */
		public void paint(Graphics g) {
			// get parent insets
			Insets i = parent.getInsets();
			Graphics g1 = g.create();
			g1.translate(-i.left, -i.top);
			parent.paint(g1);
			g1.translate(i.left, i.top);
			if (overlayColor != null) {
				g1.setColor(overlayColor);
				g1.fillRect(getX(), getY(), getWidth(), getHeight());
				System.out.println("filled rect with color=" + overlayColor
						+ " x=" + getX() + " y=" + getY() + " h=" + getHeight()
						+ " w=" + getWidth());
			}
			g1.dispose();
		}
	};
	
	public void setMainPanel(JPanel mainPanel) {
		viewPan.add(mainPanel);
	}
	
	/*
	 * overlay panel test case.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 2; i++) {
			createDialog();
		}
	}
	
	private static void createDialog() {
		final JLabel jLabel = new JLabel("status");
		
		JButton jb = new JButton("press me");
		final JFrame jf = new JFrame("test");
		JPanel jp = new JPanel(new BorderLayout());
		jf.getContentPane().add(jp);
		JPanel mainP = new JPanel(new FlowLayout());
		JPanel bP = new JPanel(new FlowLayout());
		jp.add(mainP);
		
		bP.add(jb);
		jp.add(bP, "South");
		mainP.add(jLabel);
		JPanel jta = GlassDialog.createMessageArea();
		jta.setPreferredSize(new Dimension(100, 100));
		
		jb.addActionListener(new ActionListener() {
			int i = 0;
			
			public void actionPerformed(ActionEvent e) {
				jLabel.setText("pressed " + (++i) + " times");
			}
		});
		
		final JPanel diaPanel = new JPanel(new FlowLayout());
		
		final GlassDialog gd = new GlassDialog(jf, null, diaPanel);
		
		JButton jb1 = new JButton("activate dialog");
		bP.add(jb1);
		jb1.addActionListener(new ActionListener() {
			private boolean activ = false;
			
			public void actionPerformed(ActionEvent e) {
				gd.setVisible(true);
			}
		});
		gd.setOverlayColor(new Color(255, 0, 0, 127));
		
		final JButton dispose = new JButton("hide");
		diaPanel.add(dispose);
		diaPanel.add(new JTextField("hello"));
		diaPanel.setOpaque(false);
		dispose.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				gd.setVisible(false);
			}
		});
		diaPanel.setBackground(new Color(0, 0, 255, 127));// not visible in
															// front of parent
															// frame
		gd.addKeyListener(new KeyAdapter() {
			int i;
			
			public void keyPressed(KeyEvent e) {
				System.out.println("keypresed=" + (++i));
			}
			
			public void keyReleased(KeyEvent e) {
				System.out.println("keyReleased=" + (++i));
			}
			
			public void keyTyped(KeyEvent e) {
				System.out.println("keyTyped=" + (++i));
			}
		});
		
		diaPanel.addMouseListener(new MouseAdapter() {
			int i;
			
			public void mouseClicked(MouseEvent e) {
				System.out.println("mouseclicked=" + (++i));
			}
		});
		
		diaPanel.add(new JScrollPane(jta));
		
		jf.setSize(300, 200);
		jf.show();
	}
	
	/** creates text area that cannot be edited, no tab focus, no click response, but accepts text thru <code>setText(string)</code> */
	private static JPanel createMessageArea() {
		
		JPanel jp = new JPanel();
		OverlayLayout ol = new OverlayLayout(jp);
		jp.setLayout(ol);
		
		JPanel glassPanel = new JPanel();
		glassPanel.setOpaque(false);
		glassPanel.addKeyListener(new KeyAdapter() {
		});
		glassPanel.addMouseListener(new MouseAdapter() {
		});
		glassPanel.setFocusable(false);
		jp.add(glassPanel);
		
		final JTextArea messageArea = new JTextArea();
		jp.add(messageArea);
		
		messageArea.setEditable(false);
		messageArea.setOpaque(true);
		messageArea.setForeground(Color.LIGHT_GRAY);
		messageArea.setBackground(new Color(0, 0, 0, 127));
		messageArea.setFont(new Font("monospaced", Font.BOLD, 15));
		DefaultCaret dc = new DefaultCaret() {
			public Dimension getSize() {
				return new Dimension((int) getWidth(), (int) getHeight());
			}
			
			public double getWidth() {
				return 0;
			}
			
			public double getHeight() {
				return 0;
			}
		};
		messageArea.setCaret(dc);
		messageArea.setWrapStyleWord(true);
		messageArea.setLineWrap(true);
		messageArea.setHighlighter(null);
		
		messageArea.setFocusable(false);
		messageArea.setEditable(false);
		messageArea
				.setText("try clicking on me, then typing some keystrokes (are they absorbed by the jtextarea?)");
		return jp;
	}
}
