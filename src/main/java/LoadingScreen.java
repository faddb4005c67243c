/*
 * Fills the canvas black and draws a white "Loading..." label, centred horizontally with its
 * baseline at mid-height.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Painted while GameScreen is built.
 */
final class LoadingScreen extends Canvas {
	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.drawString("Loading...", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}
}
