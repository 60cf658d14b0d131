import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class JVIRUSTest {

	static JVIRUS app;

	/** A window as main builds one. */
	@BeforeClass
	public static void openWindow() throws Exception {
		onEdt(() -> {
			Frame f = new Frame("test");
			app = new JVIRUS();
			app.init();
			f.setSize(800, 500);
			f.add("Center", app);
			f.setVisible(true);
		});
		waitForLoad(app);
	}

	interface Action {
		void run() throws Exception;
	}

	static void onEdt(Action action) throws Exception {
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

	static void waitForLoad(JVIRUS a) throws Exception {
		for (int i = 0; i < 100 && !a.viewer.isEnabled(); i++)
			Thread.sleep(50);
		onEdt(() -> { });
		assertTrue("the first layout loads entry 1", a.viewer.isEnabled());
	}

	static int t(String label) {
		return Integer.parseInt(label.replaceAll(".*T=(\\d+).*", "$1"));
	}

	@Test
	public void startOpensEntryOneSpreadOverTheViewer() throws Exception {
		JVIRUS.main(new String[0]);
		JVIRUS started = null;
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
		assertEquals(30, v.bonds.length - 30);
		assertEquals(0.3f * Math.min(v.getWidth(), v.getHeight()), Math.max(v.maxY, v.maxZ), 1);
		assertTrue(v.getWidth() > 400);
	}

	@Test
	public void everyEntryLoadsItsGeometry() throws Exception {
		for (int i = 0; i < app.lstVIRUS.getItemCount(); i++) {
			int entry = i;
			onEdt(() -> {
				app.lstVIRUS.select(entry);
				app.lstVIRUS.dispatchEvent(new ItemEvent(app.lstVIRUS, ItemEvent.ITEM_STATE_CHANGED,
					entry, ItemEvent.SELECTED));
			});
			String label = app.lstVIRUS.getItem(i);
			int t = t(label);
			assertEquals(label, 10 * t + 14, app.viewer.sites.length);
			assertEquals(label, 30 * t + 30, app.viewer.bonds.length);
			assertTrue(app.viewer.title.startsWith("Virus Geometry #" + (i + 1) + " T=" + t + " "));
		}
		assertEquals(61, app.lstVIRUS.getItemCount());
	}

	/** The button labelled text, as the window has it. */
	static Button button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof Button && text.equals(((Button) child).getLabel()))
				return (Button) child;
			if (child instanceof Container) {
				Button b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	static void press(Button b) throws Exception {
		onEdt(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
	}

	static void check(Checkbox box, boolean state) throws Exception {
		onEdt(() -> {
			box.setState(state);
			box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box,
				state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		});
	}

	@Test
	public void copyPutsThePictureOnTheClipboard() throws Exception {
		onEdt(() -> app.viewer.paint(app.viewer.getGraphics()));
		press(button(app, "Copy"));
		assertSame(app.viewer.buffer,
			Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor));
	}

	/** The cage corners (sites 0 to 11), nearest the viewer first. */
	static float[][] corners() {
		return Arrays.stream(app.viewer.sites).filter(s -> s[5] <= 11)
			.sorted((a, b) -> Float.compare(b[0], a[0])).toArray(float[][]::new);
	}

	@Test
	public void viewAxisBoxesTurnThatAxisToTheViewer() throws Exception {
		try {
			check(app.fiveFoldBox, true);
			float[][] c = corners();
			float r = c[0][0];
			assertEquals(0, c[0][1], r / 100);
			assertEquals(0, c[0][2], r / 100);

			check(app.threeFoldBox, true);
			c = corners();
			assertEquals(0, c[0][1] + c[1][1] + c[2][1], r / 100);
			assertEquals(0, c[0][2] + c[1][2] + c[2][2], r / 100);
		}
		finally {
			check(app.twoFoldBox, true);
		}
	}
}
