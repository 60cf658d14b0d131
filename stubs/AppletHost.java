/*
 * A stand-in for a browser's applet host, which can no longer be had: it gives JVIRUS a stub and
 * calls init() and start(), as a browser did, and shows the applet's status text on a status line.
 * It is not part of the program. After the build, run it from the project's root with
 *
 *     java -cp target/classes stubs/AppletHost.java
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {

	Label statusLine = new Label();

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new AppletHost().open();
			}
		});
	}

	void open() {
		JVIRUS applet = new JVIRUS();
		applet.setStub(this);
		applet.init();
		Frame f = new Frame("Applet host");
		f.add("Center", applet);
		f.add("South", statusLine);
		f.setSize(800, 530);
		f.setVisible(true);
		applet.start();
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
	}

	// AppletStub

	public URL getCodeBase() {
		return JVIRUS.class.getProtectionDomain().getCodeSource().getLocation();
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public boolean isActive() {
		return false;
	}

	public String getParameter(String name) {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext

	public void showStatus(String status) {
		statusLine.setText(status);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
		showStatus("showDocument " + url + " " + target);
	}

	public void showDocument(URL url) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
