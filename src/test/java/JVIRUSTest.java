/*
 * JUnit tests that run JVIRUS inside a real AWT Frame and check what it shows and does. Helpers
 * build the window as main does, wait until the viewer is enabled, and send synthetic action, item
 * and mouse events. They also read the viewer's painted buffer, count pixels by colour and
 * snapshot the site coordinates. Every action that touches components runs on the event dispatch
 * thread through onEdt, so its exceptions reach the test thread. Each test opens its own window,
 * and frames from earlier tests stay open unless a test closes them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * The java.applet types are deprecated for removal, so this keeps the uses of AppletStub and
 * AppletContext from raising warnings.
 */
@SuppressWarnings("removal")
public class JVIRUSTest {

	/**
	 * Like Runnable but allowed to throw checked exceptions, so lambdas passed to onEdt can call
	 * methods declared to throw.
	 */
	interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs the action synchronously on the event dispatch thread. An Exception thrown there is
	 * caught and rethrown here as itself, so a test fails with the real cause rather than a
	 * wrapper.
	 */
	static void onEdt(Action action) throws Exception {
		// A one-element array, because a lambda can't assign a captured local.
		Exception[] failure = new Exception[1];
		EventQueue.invokeAndWait(() -> {
			try {
				action.run();
			}
			catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/** A window as main builds one, with entry 1 loaded; the applet gets stub first when given. */
	static JVIRUS open(AppletStub stub) throws Exception {
		// Setup runs on the event thread in this order: the stub is set before init so init can
		// reach the host's context, then the frame is sized, filled, shown and started.
		JVIRUS a = new JVIRUS();
		onEdt(() -> {
			Frame f = new Frame("test");
			if (stub != null)
				a.setStub(stub);
			a.init();
			f.setSize(800, 500);
			f.add("Center", a);
			f.setVisible(true);
			a.start();
		});
		waitForLoad(a);
		return a;
	}

	static void waitForLoad(JVIRUS a) throws Exception {
		// Polls for at most 100 × 50 ms, about five seconds, until the viewer is enabled.
		for (int i = 0; i < 100 && !a.viewer.isEnabled(); i++)
			Thread.sleep(50);
		// An empty task on the event queue waits out the events already queued, so later reads see
		// settled state.
		onEdt(() -> { });
		assertTrue("the first layout loads entry 1", a.viewer.isEnabled());
	}

	/** The viewer's picture, painted at once. */
	static BufferedImage picture(JVIRUS a) throws Exception {
		// Paints through the viewer's own graphics, so buffer holds the current picture when it is
		// returned.
		onEdt(() -> a.viewer.paint(a.viewer.getGraphics()));
		return a.viewer.buffer;
	}

	/**
	 * Depth-first search that tests each child before descending into it and returns the first
	 * match, or null when nothing matches.
	 */
	static Component find(Container c, Predicate<Component> wanted) {
		for (Component child : c.getComponents()) {
			if (wanted.test(child))
				return child;
			if (child instanceof Container) {
				Component found = find((Container) child, wanted);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static Button button(Container c, String label) {
		return (Button) find(c, x -> x instanceof Button && ((Button) x).getLabel().equals(label));
	}

	static void press(Button b) throws Exception {
		onEdt(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
	}

	/**
	 * setState alone doesn't notify item listeners, so a matching ItemEvent is dispatched after
	 * it.
	 */
	static void check(Checkbox box, boolean state) throws Exception {
		onEdt(() -> {
			box.setState(state);
			box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box,
				state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		});
	}

	static void mouse(Component c, int id, int modifiers, int y, int clicks) throws Exception {
		// Only a modifier mask equal to BUTTON3_DOWN_MASK selects the right button; any other mask
		// gives BUTTON1. The x position is always 200, and a release carries no modifiers because
		// no button is held any more.
		int button = modifiers == InputEvent.BUTTON3_DOWN_MASK ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, 0, id == MouseEvent.MOUSE_RELEASED ? 0 : modifiers,
			200, y, clicks, false, button)));
	}

	static void drag(Component c, int modifiers, int dy) throws Exception {
		// Press at y = 100, drag to 100 + dy, release there. With the right button and dy = 30,
		// mouseRotatesZoomsAndFits expects scale to go from 100 to 130.
		mouse(c, MouseEvent.MOUSE_PRESSED, modifiers, 100, 1);
		mouse(c, MouseEvent.MOUSE_DRAGGED, modifiers, 100 + dy, 0);
		mouse(c, MouseEvent.MOUSE_RELEASED, modifiers, 100 + dy, 1);
	}

	/** The sites in file order, as the viewer holds them now. */
	static float[][] sites(MoleculeView2 v) {
		float[][] s = new float[v.sites.length][];
		for (float[] site : v.sites)
			s[(int) site[5]] = site.clone();
		return s;
	}

	/** How the model's span compares with the 90% of the width or 85% of the height it is fitted to. */
	static float fit(MoleculeView2 v) {
		// Gives 1 when the span along the tighter dimension exactly fills its share. For example,
		// a Y span of 360 in a viewer 400 wide at scale 100 gives 360 / 360 = 1, and zooming to
		// scale 130 makes it 1.3.
		return v.scale / 100f * Math.max((v.maxY - v.minY) / (0.9f * v.getWidth()),
			(v.maxZ - v.minZ) / (0.85f * v.getHeight()));
	}

	static int t(String label) {
		// Keeps the digits after "T="; for example "T=3 (h,k) = (1,1)" gives 3. A label without
		// "T=" is left whole and parseInt throws.
		return Integer.parseInt(label.replaceAll(".*T=(\\d+).*", "$1"));
	}

	@Test
	public void startOpensEntryOneSpreadOverTheViewer() throws Exception {
		JVIRUS.main(new String[0]);
		JVIRUS started = null;
		// main builds its own frame, so the test polls up to about five seconds for a frame titled
		// appName that has the applet in it.
		for (int i = 0; i < 100 && started == null; i++) {
			for (Frame f : Frame.getFrames())
				if (f.getTitle().equals(JVIRUS.appName) && f.getComponentCount() > 0)
					started = (JVIRUS) f.getComponent(0);
			Thread.sleep(50);
		}
		waitForLoad(started);
		MoleculeView2 v = started.viewer;
		assertEquals("Virus Geometry #1 T=1 (h,k) = (1,0)", v.title);
		assertEquals(24, v.sites.length);
		// 60 bonds for T=1, matching 30T + 30 below.
		assertEquals(30, v.bonds.length - 30);
		// The farthest Y or Z coordinate is about 0.3 of the smaller viewer dimension, within one
		// pixel.
		assertEquals(0.3f * Math.min(v.getWidth(), v.getHeight()), Math.max(v.maxY, v.maxZ), 1);
		assertTrue(v.getWidth() > 400);
	}

	@Test
	public void everyEntryLoadsItsGeometry() throws Exception {
		JVIRUS app = open(null);
		for (int i = 0; i < app.lstVIRUS.getItemCount(); i++) {
			int entry = i;
			onEdt(() -> {
				app.lstVIRUS.select(entry);
				app.lstVIRUS.dispatchEvent(new ItemEvent(app.lstVIRUS, ItemEvent.ITEM_STATE_CHANGED,
					entry, ItemEvent.SELECTED));
			});
			String label = app.lstVIRUS.getItem(i);
			int t = t(label);
			// For example an entry with T=3 must give 44 sites and 120 bonds.
			assertEquals(label, 10 * t + 14, app.viewer.sites.length);
			assertEquals(label, 30 * t + 30, app.viewer.bonds.length);
			assertTrue(app.viewer.title.startsWith("Virus Geometry #" + (i + 1) + " T=" + t + " "));
		}
		assertEquals(61, app.lstVIRUS.getItemCount());

		// Sites all below 0 in x and all above 999 in y are centred on 0 too.
		onEdt(() -> app.viewer.setSites(new Vector<float[]>(Arrays.asList(
			new float[] {-10, 1000, -1, 1}, new float[] {-2, 1002, 1, 1}))));
		// Zero sums mean the two sites now sit symmetrically about 0 on each axis.
		assertEquals(0, app.viewer.sites[0][0] + app.viewer.sites[1][0], 0.01);
		assertEquals(0, app.viewer.sites[0][1] + app.viewer.sites[1][1], 0.01);
	}

	@Test
	public void displayOptionsRedraw() throws Exception {
		JVIRUS app = open(null);
		// Entry 1 has bonds along the viewing axis, which have no direction on the screen.
		check(app.sitesBox, true);
		check(app.drawingBox, true);
		assertEquals(Color.white.getRGB(), picture(app).getRGB(0, 0));
		assertFalse(app.frontColorButton.isVisible() || app.backColorButton.isVisible());
		check(app.drawingBox, false);
		check(app.sitesBox, false);

		int w = app.viewer.getWidth(), h = app.viewer.getHeight();
		assertNotEquals(0, picture(app).getRGB(w / 2, h / 2) & 0xffffff);
		check(app.stereoBox, true);
		assertEquals(0, picture(app).getRGB(w / 2, h / 2) & 0xffffff);
		check(app.stereoBox, false);

		check(app.cageBox, false);
		assertEquals(0, count(picture(app), true));
		check(app.cageBox, true);

		check(app.invertBox, true);
		assertEquals(app.invertedFrontColor, app.frontColor);
		assertEquals(app.invertedBackColor, app.backColor);
		assertEquals(Color.white.getRGB(), picture(app).getRGB(0, 0));

		check(app.packedBox, true);
		assertFalse(app.sizeScrollbar.isEnabled() || app.detailScrollbar.isEnabled());
	}

	/** Pixels of the cage's blue, or of the lattice's grey. */
	static int count(BufferedImage img, boolean cage) {
		int n = 0;
		// The top 20 rows are skipped. A pixel counts as cage when its blue exceeds its red by
		// more than 60, as in (0, 0, 200). It counts as lattice when red equals blue and red is
		// above 40, as in (100, 100, 100).
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 20; y < img.getHeight(); y++) {
				Color c = new Color(img.getRGB(x, y));
				if (cage ? c.getBlue() > c.getRed() + 60 : c.getRed() > 40 && c.getRed() == c.getBlue())
					n++;
			}
		return n;
	}

	@Test
	public void barsSetTheLineWidths() throws Exception {
		JVIRUS app = open(null);
		int cage = count(picture(app), true);
		int lattice = count(picture(app), false);
		onEdt(() -> app.sizeScrollbar.setValue(8));
		// Size bar at 8 must more than double the cage's pixels without growing the lattice.
		assertTrue(count(picture(app), true) > 2 * cage);
		assertTrue(count(picture(app), false) <= lattice);
		onEdt(() -> app.detailScrollbar.setValue(8));
		assertTrue(count(picture(app), false) > 2 * lattice);
	}

	/** Presses b and answers its colour chooser with colour, or cancels it when colour is null. */
	static void choose(Button b, Color colour) throws Exception {
		// invokeLater lets the test thread go on while the press is being handled, which it must
		// if the chooser blocks its handler. The latch then shows when the handler has returned.
		CountDownLatch done = new CountDownLatch(1);
		EventQueue.invokeLater(() -> {
			b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ""));
			done.countDown();
		});
		Dialog dialog = null;
		// Polls up to about five seconds for any showing Dialog.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					dialog = (Dialog) w;
		}
		assertNotNull(dialog);
		Dialog d = dialog;
		onEdt(() -> {
			if (colour != null)
				((JColorChooser) find(d, x -> x instanceof JColorChooser)).setColor(colour);
			// The look and feel's own button texts are used, so the OK or Cancel button is found
			// under any locale.
			String answer = UIManager.getString(colour != null ? "ColorChooser.okText" : "ColorChooser.cancelText");
			((AbstractButton) find(d, x -> x instanceof AbstractButton && ((AbstractButton) x).getText().equals(answer)))
				.doClick();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void colourButtonsSetTheirPairOnly() throws Exception {
		JVIRUS app = open(null);
		Color lattice = app.backColor;
		Color inverted = app.invertedFrontColor;
		choose(app.frontColorButton, Color.red);
		assertEquals(Color.red, app.frontColor);
		assertEquals(Color.red, app.frontColorButton.getBackground());
		assertEquals(inverted, app.invertedFrontColor);
		// Cancelling must leave the colour unchanged.
		choose(app.backColorButton, null);
		assertEquals(lattice, app.backColor);
		check(app.invertBox, true);
		choose(app.backColorButton, Color.orange);
		assertEquals(Color.orange, app.invertedBackColor);
		// While inverted, the back button changes only the inverted colour and leaves the normal
		// one alone.
		assertEquals(lattice, app.normalBackColor);
	}

	/** The cage corners (sites 0 to 11), nearest the viewer first. */
	static float[][] corners(JVIRUS app) {
		// Keeps file indices 0 to 11 and sorts by descending x, so the corner nearest the viewer
		// on the x axis comes first.
		return Arrays.stream(app.viewer.sites).filter(s -> s[5] <= 11)
			.sorted((a, b) -> Float.compare(b[0], a[0])).toArray(float[][]::new);
	}

	@Test
	public void viewAxisBoxesTurnThatAxisToTheViewer() throws Exception {
		JVIRUS app = open(null);
		check(app.fiveFoldBox, true);
		float[][] c = corners(app);
		// The nearest corner's depth gives the scale for a 1% tolerance.
		float r = c[0][0];
		// A five-fold axis runs through a corner, so the nearest corner sits at y = z = 0.
		assertEquals(0, c[0][1], r / 100);
		assertEquals(0, c[0][2], r / 100);

		check(app.threeFoldBox, true);
		c = corners(app);
		// A three-fold axis runs through a face centre, so the three nearest corners' y and z
		// coordinates sum to zero.
		assertEquals(0, c[0][1] + c[1][1] + c[2][1], r / 100);
		assertEquals(0, c[0][2] + c[1][2] + c[2][2], r / 100);
	}

	@Test
	public void mouseRotatesZoomsAndFits() throws Exception {
		JVIRUS app = open(null);
		MoleculeView2 v = app.viewer;
		float[][] loaded = sites(v);
		drag(v, InputEvent.BUTTON1_DOWN_MASK, 20);
		assertFalse(Arrays.deepEquals(loaded, sites(v)));
		assertEquals(100, v.scale);
		drag(v, InputEvent.BUTTON3_DOWN_MASK, 30);
		assertEquals(130, v.scale);
		// A double click must fit the model again.
		mouse(v, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, 100, 2);
		assertEquals(1, fit(v), 0.02);
	}

	@Test
	public void resetReloadsAndFits() throws Exception {
		JVIRUS app = open(null);
		float[][] loaded = sites(app.viewer);
		drag(app.viewer, InputEvent.BUTTON1_DOWN_MASK, 20);
		drag(app.viewer, InputEvent.BUTTON3_DOWN_MASK, 30);
		press(button(app, "Reset"));
		// Reset must restore every loaded coordinate exactly, not just refit.
		assertArrayEquals(loaded, sites(app.viewer));
		assertEquals(1, fit(app.viewer), 0.02);
	}

	@Test
	public void newOpensAnIndependentWindowThatClosesAlone() throws Exception {
		JVIRUS app = open(null);
		press(button(app, "New"));
		Frame other = null;
		// The new window is told apart from the test's own frame by its title prefix.
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().startsWith(JVIRUS.appName + " (c)"))
				other = f;
		JVIRUS second = (JVIRUS) other.getComponent(0);
		waitForLoad(second);
		check(second.sitesBox, true);
		assertFalse(app.sitesBox.getState());
		Frame f = other;
		// Closing the second window must dispose only that one.
		onEdt(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
		assertFalse(f.isDisplayable());
		assertTrue(app.isShowing());
	}

	@Test
	public void copyPutsThePictureOnTheClipboard() throws Exception {
		JVIRUS app = open(null);
		// Paints first so that buffer holds the picture. The clipboard must then return that very
		// image object.
		picture(app);
		press(button(app, "Copy"));
		assertSame(app.viewer.buffer,
			Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor));
	}

	@Test
	public void appletHostShowsTheStatusAndTheSiteAddress() throws Exception {
		List<String> calls = new ArrayList<String>();
		// Records each context call as its method name with its arguments and returns null.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {AppletContext.class}, (p, m, args) -> {
				calls.add(m.getName() + " " + Arrays.toString(args));
				return null;
			});
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {AppletStub.class}, (p, m, args) -> m.getName().equals("getAppletContext") ? context : null);
		JVIRUS app = open(stub);
		picture(app);
		assertTrue(calls.toString(), calls.contains("showStatus [JVirusApplet (c) J.Doe, 2010]"));
		Component site = find(app, x -> x instanceof Label && ((Label) x).getText().equals(JVIRUS.siteUrl));
		onEdt(() -> site.dispatchEvent(new MouseEvent(site, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		assertTrue(calls.toString(), calls.contains("showDocument [http://" + JVIRUS.siteUrl + ", _new]"));
	}
}
