/*
 * An AWT applet, also runnable in its own window, that lists 61 capsid geometries and shows the
 * chosen one in a MoleculeView2 viewer. init builds the list on the west, a control panel on the
 * east and the viewer in the centre, and the control panel's first resize loads entry 1. loadVirus
 * reads a numbered binary resource, gives the bonds and vertex sites to the viewer, derives the
 * site radii from the first bond and turns the model for the chosen symmetry axis. The other
 * controls update the applet's fields (displayFlags, the current colour pair) or the scrollbars
 * and then repaint the viewer.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JOptionPane;

/**
 * Implements ClipboardOwner so that copyImage can pass this applet as the owner of what it puts on
 * the system clipboard.
 */
public class JVIRUS extends Applet
	implements ClipboardOwner {

	Panel controlPanel;
	/**
	 * Set to true after each load whose read succeeds, and never reset to false.
	 */
	boolean dataLoaded = false;

	MoleculeView2 viewer;

	/**
	 * Eight flags: index 2 follows the Perspective box and index 3 follows the Stereo box, and
	 * both boxes take their starting state (false) from here.
	 */
	boolean[] displayFlags = { true, false, false, false, false,
	false, false, false };

	Checkbox stereoBox;
	Checkbox perspectiveBox;
	Checkbox sitesBox;
	Checkbox cageBox;
	Checkbox packedBox;
	Checkbox invertBox;
	Checkbox drawingBox;
	Checkbox smoothedBox;
	Checkbox twoFoldBox;
	Checkbox threeFoldBox;
	Checkbox fiveFoldBox;
	Scrollbar sizeScrollbar;
	Scrollbar detailScrollbar;
	Button frontColorButton;
	Button backColorButton;
	Button newButton;
	Button copyButton;
	Button spareButton;
	Button resetButton;
	Container container;
	Frame frame;

	/**
	 * Sizes both the names array and the list; initVirusList fills 61 slots by index, so a smaller
	 * value throws there.
	 */
	int virusCount = 61;
	List lstVIRUS;

	/**
	 * Read as signed shorts from the header of the most recently loaded resource.
	 */
	int vertexCount;
	int bondCount;

	/**
	 * The pair currently in use. updateColors overwrites it from the normal or the inverted pair
	 * during init, so yellow never survives startup.
	 */
	Color backColor = Color.yellow;
	Color frontColor = Color.yellow;

	Color normalBackColor = Color.white;
	Color normalFrontColor = new Color(0, 102, 255);

	Color invertedBackColor = Color.blue;
	Color invertedFrontColor = Color.green;

	float scale = 1.0f;

	public static void main(String s[]) {
		// The window is built and shown on the event thread, so the first layout has sized the
		// viewer before the first resize loads entry 1.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				openMainWindow();
			}
		});
	}

	/**
	 * Used by main. Closing this frame ends the whole VM, while windows from openNewWindow only
	 * dispose themselves. init is called directly because no browser runs the applet here.
	 */
	static void openMainWindow() {
		Frame f = new Frame (appName);
		JVIRUS b = new JVIRUS();

		b.init();
		f.resize (800, 500);

		f.add ("Center", b);
		f.show ();
		f.addWindowListener (new WindowAdapter () {
			public void windowClosing (WindowEvent e) {
				System.exit (0);
			}
		});
	}

	/**
	 * Order matters: the checkboxes and colour buttons must exist before updateColors, the list
	 * before it is added, and the viewer before any listener can fire. The viewer starts disabled,
	 * which marks it as not yet loaded.
	 */
	public void init () {

		smoothedBox = new Checkbox("Smoothed", true);
		drawingBox = new Checkbox("Drawing", false);
		invertBox = new Checkbox("Invert Color", false);
		packedBox = new Checkbox("Packed", false);
		cageBox = new Checkbox("Cage", true);
		sitesBox =  new Checkbox("Sites", false);
		stereoBox = new Checkbox("Stereo", displayFlags[3]);
		perspectiveBox = new Checkbox("Perspective", displayFlags[2]);

		// The arguments are value, visible amount, minimum and maximum. With a visible amount of
		// 1, the detail bar can reach at most 10 - 1 = 9.
		sizeScrollbar = new Scrollbar (Scrollbar.HORIZONTAL, 2, 0, 1, 10);
		detailScrollbar = new Scrollbar (Scrollbar.HORIZONTAL, 1, 1, 1, 10);

		// The group turns the three axis boxes into exclusive radio buttons, with the 2-fold box
		// selected.
		CheckboxGroup cbg = new CheckboxGroup();
		twoFoldBox = new Checkbox("2-fold axis", cbg, true);
		threeFoldBox = new Checkbox("3-fold axis", cbg, false);
		fiveFoldBox = new Checkbox("5-fold axis", cbg, false);

		// The colour buttons have no label; their background shows the colour they edit.
		frontColorButton = new Button("");
		frontColorButton.setBackground(frontColor);
		backColorButton = new Button("");
		backColorButton.setBackground(backColor);
		Panel pnlSize = new Panel();
		pnlSize.setLayout(new BorderLayout(5, 5));
		pnlSize.add("Center", sizeScrollbar);
		pnlSize.add("East", frontColorButton);
		Panel pnlDetail = new Panel();
		pnlDetail.setLayout(new BorderLayout(5, 5));
		pnlDetail.add("Center", detailScrollbar);
		pnlDetail.add("East", backColorButton);

		newButton = new Button("New");
		newButton.addActionListener(new ActionListener(){
			public void actionPerformed (ActionEvent event){
				openNewWindow();
			}
		});

		copyButton = new Button("Copy");
		copyButton.addActionListener(new ActionListener(){
			public void actionPerformed (ActionEvent event){
				// Reads viewer.buffer when the button is clicked, not when the listener is made.
				copyImage(viewer.buffer);
			}
		});

		resetButton = new Button("Reset");
		resetButton.addActionListener(new ActionListener(){
			public void actionPerformed (ActionEvent event){
				// List indices start at 0 and resource files at 1, hence the +1. After the reload
				// the viewer is refitted to its window.
				loadVirus(lstVIRUS.getSelectedIndex() + 1, true);
				viewer.fitToWindow();
			}
		});

		Panel pnlButtons = new Panel();
		// When rows are nonzero, GridLayout works out the columns from the number of components,
		// so the three buttons sit in one row of three.
		pnlButtons.setLayout(new GridLayout(1, 2, 2, 2));
		pnlButtons.add(resetButton);
		pnlButtons.add(newButton);
		pnlButtons.add(copyButton);

		Label lblWeb = new Label(siteUrl, Label.CENTER);
		lblWeb.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				try {
					URL url1 = new URL("http://" + siteUrl);
					// Outside a browser no applet stub is set, so getAppletContext throws; the
					// empty catch then turns the click into a no-op.
					getAppletContext().showDocument(url1, "_new");
				}
				catch(Throwable t) {
				}
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});


		setBackground(Color.lightGray);
		updateColors();

		initVirusList();

		controlPanel = new Panel ();
		// Exactly 20 components are added below. A 21st would make GridLayout add a second column
		// rather than a row.
		controlPanel.setLayout(new GridLayout(20, 1, 1, 5));

		controlPanel.setSize(50, 50);
		controlPanel.add(new Label("Display Options:"));
		controlPanel.add(perspectiveBox);
		controlPanel.add(stereoBox);
		controlPanel.add(cageBox);
		controlPanel.add(sitesBox);
		controlPanel.add(packedBox);
		controlPanel.add(invertBox);
		controlPanel.add(drawingBox);
		controlPanel.add(smoothedBox);

		controlPanel.add(new Label(""));
		controlPanel.add(new Label("Line Width:"));
		controlPanel.add(pnlSize);
		controlPanel.add(pnlDetail);

		controlPanel.add(new Label(""));
		controlPanel.add(twoFoldBox);
		controlPanel.add(threeFoldBox);
		controlPanel.add(fiveFoldBox);

		
		controlPanel.add(new Label(""));
		controlPanel.add(pnlButtons);
		controlPanel.add(lblWeb);

		viewer = new MoleculeView2(this);
		viewer.enable(false);

		// the first layout pass loads the initial virus
		controlPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized (ComponentEvent e) {
				// The viewer stays disabled until loadVirus reaches enable(true), so only resizes
				// before the first good load select entry 0 and load it. If that load fails, the
				// next resize tries again.
				if (!viewer.isEnabled ()) {
					lstVIRUS.select(0);
					loadVirus(lstVIRUS.getSelectedIndex() + 1, false);
					viewer.repaint();
				}
			}
		});

		setLayout(new BorderLayout(2,0));
		add ("West", lstVIRUS);
		add ("East", controlPanel);
		add("Center", viewer);

		stereoBox.addItemListener(new ItemListener() {
			public void itemStateChanged (ItemEvent event) {
				displayFlags[3] = stereoBox.getState();
				viewer.repaint ();
			}
		});

		perspectiveBox.addItemListener(new ItemListener() {
			public void itemStateChanged (ItemEvent event) {

				displayFlags[2] = perspectiveBox.getState();
				viewer.repaint ();
			}
		});

		// Shared by six boxes. Packed disables both scrollbars and Drawing hides both colour
		// buttons. repaint only queues a paint, so the colours set after it are already in place
		// when painting happens.
		ItemListener listener = new ItemListener() {
			public void itemStateChanged (ItemEvent event) {
				viewer.repaint ();
				updateColors();
				sizeScrollbar.setEnabled(!packedBox.getState());
				detailScrollbar.setEnabled(!packedBox.getState());		
				frontColorButton.setVisible(!drawingBox.getState());
				backColorButton.setVisible(!drawingBox.getState());						
			}
		};
		cageBox.addItemListener(listener);
		packedBox.addItemListener(listener);
		sitesBox.addItemListener(listener);
		invertBox.addItemListener(listener);
		drawingBox.addItemListener(listener);		
		smoothedBox.addItemListener(listener);		

		// Reloads the current entry, because the axis turn is applied only inside loadVirus.
		ItemListener foldChanger = new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				loadVirus(lstVIRUS.getSelectedIndex() + 1, false);
				viewer.repaint();}
		};
		twoFoldBox.addItemListener(foldChanger);
		threeFoldBox.addItemListener(foldChanger);
		fiveFoldBox.addItemListener(foldChanger);


		AdjustmentListener scrollbarListener = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent event) {
				viewer.repaint ();}
		};
		sizeScrollbar.addAdjustmentListener(scrollbarListener);
		detailScrollbar.addAdjustmentListener(scrollbarListener);


		// Invert decides whether the inverted or the normal front colour is edited. updateColors
		// then copies the edited pair into use.
		frontColorButton.addActionListener(new ActionListener(){
			public void actionPerformed (ActionEvent event){
				if(invertBox.getState()){
					invertedFrontColor = chooseColor(invertedFrontColor, 1);
				}
				else{
					normalFrontColor = chooseColor(normalFrontColor, 1);
				}
				updateColors();
			}
		});

		backColorButton.addActionListener(new ActionListener(){
			public void actionPerformed (ActionEvent event){
				if(invertBox.getState()){
					invertedBackColor = chooseColor(invertedBackColor,1);
				}
				else{
					normalBackColor = chooseColor(normalBackColor, 1);
				}
				updateColors();
			}
		});


	}


	/**
	 * Picks the pair by the Invert box and gives the two colour buttons the chosen pair as their
	 * background.
	 */
	private void updateColors(){
		if(invertBox.getState()){
			backColor = invertedBackColor;
			frontColor = invertedFrontColor;
		}
		else{
			backColor = normalBackColor;
			frontColor = normalFrontColor;
		}
		frontColorButton.setBackground(frontColor);
		backColorButton.setBackground(backColor);
	}

	/**
	 * getCodeBase goes through the applet stub. When run from openMainWindow no stub is set, so
	 * the call throws before the dialog appears, and the catch puts the image on the system
	 * clipboard. Under a browser the call succeeds and only the help text is shown.
	 */
	public void copyImage(Image img){
		try {
			System.out.println(getCodeBase().toString());
			String s = "";
			s += "You may press 'Alt'+'PrtScr', in order to copy the\n";
			s += "active window to your clipboard\n";
			s += "\n";
			s += "Since Applets have no direct access to the clipboard\n";
			s += "the [Copy] button only works when this Applet is\n";
			s += "downloaded and run on your PC as a Java Application\n";
			JOptionPane.showMessageDialog(this, s);
		}
		catch(Throwable e) {
			Transferable t = new ClipboardImageTransferable(img);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t,this);
		}		
	}

	/**
	 * Offers one image under DataFlavor.imageFlavor alone, and hands back the same Image
	 * reference. Being static, it needs no enclosing applet.
	 */
	public static class ImageTransferable implements Transferable {

		private Image image;

		public ImageTransferable(Image image) {
			this.image = image;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException {
			// Any other flavour, null included, fails the equals test and raises
			// UnsupportedFlavorException.
			if (DataFlavor.imageFlavor.equals(flavor)) {
				return image;
			}
			else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	}

	/**
	 * Called when another owner replaces the clipboard contents; there is nothing to release.
	 */
	public void lostOwnership(Clipboard clip, Transferable trans) {
		// do nothing
	}

	/**
	 * Same behaviour as ImageTransferable, also static.
	 */
	public static class StaticImageTransferable implements Transferable {

		private Image image;

		public StaticImageTransferable(Image image) {
			this.image = image;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException {

			if (DataFlavor.imageFlavor.equals(flavor)) {
				return image;
			}
			else {
				throw new UnsupportedFlavorException(flavor);
			}

		}
	}

	/**
	 * An inner class, so each instance is tied to a JVIRUS instance. Its flavour and data methods
	 * are synchronized on the transferable itself.
	 */
	public class InnerImageTransferable implements Transferable {

		private Image image;

		public InnerImageTransferable(Image image) {
			this.image = image;
		}

		public synchronized DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor [] { DataFlavor.imageFlavor };
		}
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}
		public synchronized Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException {
			if (DataFlavor.imageFlavor.equals(flavor)) {
				return image;
			}
			else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	
	}


	/**
	 * Same as InnerImageTransferable.
	 */
	public class SyncImageTransferable implements Transferable {

		private Image image;

		public SyncImageTransferable(Image image) {
			this.image = image;
		}

		public synchronized DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor [] { DataFlavor.imageFlavor };
		}
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}
		public synchronized Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException {
			if (DataFlavor.imageFlavor.equals(flavor)) {
				return image;
			}
			else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	
	}
	
	/**
	 * The variant copyImage uses. As an inner class it is created through the applet's own
	 * instance.
	 */
	public class ClipboardImageTransferable implements Transferable {

		private Image image;

		public ClipboardImageTransferable(Image image) {
			this.image = image;
		}

		public synchronized DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor [] { DataFlavor.imageFlavor };
		}
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}
		public synchronized Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException {
			if (DataFlavor.imageFlavor.equals(flavor)) {
				return image;
			}
			else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	
	}

	static String appName = "JVirusApplet";
	static String siteUrl = "www.viewer-site.example";

	/**
	 * Each window gets its own JVIRUS, so lists, flags and colours are not shared between windows.
	 * Closing one disposes only its frame.
	 */
	private void openNewWindow() {
		Frame f = new Frame(appName + " (c) " + siteUrl + "  [for ViperDB]");
		JVIRUS applet = new JVIRUS();
		applet.init();
		f.resize(800, 500);
		f.add("Center", applet);
		f.show();
		f.addWindowListener(new WindowAdapter () {
			public void windowClosing (WindowEvent e) {
				f.dispose();
			}
		});
	}

	/**
	 * Cancelling the chooser returns null, and a failure to show it throws; both keep
	 * defaultColor. Type 1 colours the front button and any other value the back one, and the
	 * callers' later updateColors resets both buttons from the chosen pair.
	 */
	private Color chooseColor(Color defaultColor, int type) {
		Color c;
		try
		{
			c = JColorChooser.showDialog(JVIRUS.this, "Color Chooser",
			defaultColor);
		}
		catch (Exception e)
		{
			c = defaultColor;
		}
		if(c == null) c = defaultColor;
		if(type == 1){
			frontColorButton.setBackground(c);
		}else{
			backColorButton.setBackground(c);
		}
		return c;
	}


	/**
	 * Entries run in order of T, where T = h*h + h*k + k*k; for example (2,1) gives 4 + 2 + 1 = 7
	 * and (7,0) gives 49. Where T is tied, several (h,k) pairs share it.
	 */
	private void initVirusList(){
		String names[] = new String[virusCount];
		names[0] = "T=1   (h,k) = (1,0)";
		names[1] = "T=3   (h,k) = (1,1)";
		names[2] = "T=4   (h,k) = (2,0)";
		names[3] = "T=7   (h,k) = (2,1)";
		names[4] = "T=7   (h,k) = (1,2)";
		names[5] = "T=9   (h,k) = (3,0)";
		names[6] = "T=12  (h,k) = (2,2)";
		names[7] = "T=13  (h,k) = (3,1)";
		names[8] = "T=13  (h,k) = (1,3)";
		names[9] = "T=16  (h,k) = (4,0)";
		names[10] = "T=19  (h,k) = (3,2)";
		names[11] = "T=19  (h,k) = (2,3)";
		names[12] = "T=21  (h,k) = (4,1)";
		names[13] = "T=21  (h,k) = (1,4)";
		names[14] = "T=25  (h,k) = (5,0)";
		names[15] = "T=27  (h,k) = (3,3)";
		names[16] = "T=28  (h,k) = (4,2)";
		names[17] = "T=28  (h,k) = (2,4)";
		names[18] = "T=31  (h,k) = (5,1)";
		names[19] = "T=31  (h,k) = (1,5)";
		names[20] = "T=36  (h,k) = (6,0)";
		names[21] = "T=37  (h,k) = (4,3)";
		names[22] = "T=37  (h,k) = (3,4)";
		names[23] = "T=39  (h,k) = (5,2)";
		names[24] = "T=39  (h,k) = (2,5)";
		names[25] = "T=43  (h,k) = (6,1)";
		names[26] = "T=43  (h,k) = (1,6)";
		names[27] = "T=48  (h,k) = (4,4)";
		names[28] = "T=49  (h,k) = (5,3)";
		names[29] = "T=49  (h,k) = (3,5)";
		names[30] = "T=49  (h,k) = (7,0)";
		names[31] = "T=52  (h,k) = (6,2)";
		names[32] = "T=52  (h,k) = (2,6)";
		names[33] = "T=57  (h,k) = (7,1)";
		names[34] = "T=57  (h,k) = (1,7)";
		names[35] = "T=61  (h,k) = (5,4)";
		names[36] = "T=61  (h,k) = (4,5)";
		names[37] = "T=63  (h,k) = (6,3)";
		names[38] = "T=63  (h,k) = (3,6)";
		names[39] = "T=64  (h,k) = (8,0)";
		names[40] = "T=67  (h,k) = (7,2)";
		names[41] = "T=67  (h,k) = (2,7)";
		names[42] = "T=73  (h,k) = (8,1)";
		names[43] = "T=73  (h,k) = (1,8)";
		names[44] = "T=75  (h,k) = (5,5)";
		names[45] = "T=76  (h,k) = (6,4)";
		names[46] = "T=76  (h,k) = (4,6)";
		names[47] = "T=79  (h,k) = (7,3)";
		names[48] = "T=79  (h,k) = (3,7)";
		names[49] = "T=81  (h,k) = (9,0)";
		names[50] = "T=84  (h,k) = (8,2)";
		names[51] = "T=84  (h,k) = (2,8)";
		names[52] = "T=91  (h,k) = (6,5)";
		names[53] = "T=91  (h,k) = (5,6)";
		names[54] = "T=91  (h,k) = (9,1)";
		names[55] = "T=91  (h,k) = (1,9)";
		names[56] = "T=93  (h,k) = (7,4)";
		names[57] = "T=93  (h,k) = (4,7)";
		names[58] = "T=97  (h,k) = (8,3)";
		names[59] = "T=97  (h,k) = (3,8)";
		names[60] = "T=100 (h,k) = (10,0)";

		lstVIRUS = new List();
		for(int i = 0; i < virusCount; i++){
			String n = Integer.toString(i + 1);
			// Pads numbers 1 to 9 with one extra space, so "1 " lines up with "10" in the list.
			if(i < 9){
				n += " ";
			}
			lstVIRUS.add(n + "   " + names[i]);
		}

		// The selected index plus one is the resource number, the same mapping Reset and the axis
		// boxes use.
		lstVIRUS.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int virusNo = lstVIRUS.getSelectedIndex() + 1;
				loadVirus(virusNo, false);	
				viewer.repaint();				
			}
		});
	}

	/**
	 * fitToWindow is not read in this body. A resource that is missing makes getResourceAsStream
	 * return null, so the first readShort throws and the catch prints it and returns. A read that
	 * fails partway leaves the new counts but the previous viewer.bonds in place.
	 */
	void loadVirus (int virusNo, boolean fitToWindow){		
		String virusFileName = Integer.toString(virusNo) + ".dat";
		Vector coords = new Vector();
		try {
			// The name is relative to JVIRUS's package, so 2 resolves to "2.dat" beside the class.
			InputStream istream = JVIRUS.class.getResourceAsStream(virusFileName);
			DataInputStream dis = new DataInputStream(istream);
			// Resource layout, in order: a short vertex count, a short bond count, then three
			// floats per vertex and two short vertex indices per bond.
			this.vertexCount = dis.readShort();
			this.bondCount = dis.readShort();
			for(int i = 0; i < this.vertexCount; i++){
				float x = dis.readFloat();
				float y = dis.readFloat();
				float z = dis.readFloat();
				// Each site is stored as x, y, z followed by 1.0f.
				coords.addElement(new float[] {x, y, z, 1.0f});
			}
			int[][] bonds = new int[this.bondCount][3];
			for(int i = 0; i < this.bondCount; i++){
				bonds[i][0] = dis.readShort();
				bonds[i][1] = dis.readShort();
				// Every bond is given the same value 1 in its third slot.
				bonds[i][2] = 1;
			}
			dis.close();
			// Assigned only after the whole read succeeds, so the viewer never gets a partly
			// filled array.
			this.viewer.bonds = bonds;
		}
		catch(Throwable e) {
			System.out.println(e.toString());
			return;
		}
		dataLoaded = true;
		// normalizeSpaces collapses the list padding, so "2    T=3   (h,k) = (1,1)" becomes "2 T=3
		// (h,k) = (1,1)".
		viewer.title = "Virus Geometry #" +
		normalizeSpaces(lstVIRUS.getSelectedItem());
						
		// The first bond's two vertices set the site radii: endpoints (0,0,0) and (2,0,0) give
		// dist 2, so fixedAtomRadius is 1 and atomRadius is 0.5.
		int atom1 = viewer.bonds[0][0];
		int atom2 = viewer.bonds[0][1];
		float coord1[] = (float[]) coords.elementAt(atom1);
		float coord2[] = (float[]) coords.elementAt(atom2);
		float dist = (float) Math.sqrt((coord2[0] - coord1[0]) *
		(coord2[0] - coord1[0]) + (coord2[1] - coord1[1]) *
		(coord2[1] - coord1[1]) + (coord2[2] - coord1[2]) *
		(coord2[2] - coord1[2]) );

		viewer.fixedAtomRadius = dist / 2;
		viewer.atomRadius = dist / 4;
		viewer.setSites(coords);

		// A turn is applied on each load after setSites, and only for the 3-fold and 5-fold
		// options; 69.09 is 90 less the 20.91 between a 2-fold axis and its nearest 3-fold axis.
		if(threeFoldBox.getState()){
			viewer.rotate(2, 69.09f, 0);
		}
		if(fiveFoldBox.getState()){
			viewer.rotate(2, 31.7f, 0);
		}
		// Enabling marks the viewer as loaded, which stops the control panel's resize listener
		// from reloading entry 1.
		viewer.enable (true);
		viewer.repaint();
	}

	/**
	 * Splits on StringTokenizer's default whitespace, joins the tokens with single spaces and
	 * trims the trailing one; blank input gives "".
	 */
	private String normalizeSpaces(String str){
		String result = "";
		StringTokenizer tok = new StringTokenizer(str);
		while(tok.hasMoreTokens()){
			result += tok.nextToken() + " ";
		}
		return result.trim();
	}
}
