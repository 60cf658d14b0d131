import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ItemEvent;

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
}
