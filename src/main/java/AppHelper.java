import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

final class AppHelper {
	private static final Hashtable cache = new Hashtable();

	/**
	 * Shows the canvas full screen; on a screen larger than the game the game is centred once the
	 * display has the canvas.
	 */
	static void init(MIDlet midlet, Canvas canvas, int width, int height) {
		Display display = Display.getDisplay(midlet);
		canvas.setFullScreenMode(true);
		display.setCurrent(canvas);
		// For example, a 320x480 canvas and a 240x320 game give left 40 and top 80; a smaller
		// canvas gives negatives, which become 0 below.
		int left = (canvas.getWidth() - width) / 2;
		int top = (canvas.getHeight() - height) / 2;
		if (left > 0 || top > 0) {
			// paint draws nothing while this is set.
			GameScreen.positionPending = true;
			display.callSerially(new PositionTask(left > 0 ? left : 0, top > 0 ? top : 0));
		}
	}

	/**
	 * Reads a resource of the jar once; a second caller waits for the first and gets the cached
	 * bytes. Throws when the resource is missing.
	 */
	static synchronized byte[] loadResource(String path) throws IOException {
		byte[] data = (byte[]) cache.get(path);
		if (data != null) {
			return data;
		}
		InputStream in = AppHelper.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// read gives -1 at the end of the stream; the loop also stops on a read of 0.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			data = out.toByteArray();
		} finally {
			in.close();
		}
		// The bytes stay cached for every path read, for as long as the class is loaded.
		cache.put(path, data);
		return data;
	}
}
