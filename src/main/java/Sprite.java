import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation over one piece of art. The art is missing, so every animation is FRAMES timed frames
 * over the same blank placeholder image.
 */
final class Sprite {
	static final int FRAMES = 6;
	static final int FRAME_MS = 60;
	private Image image;
	private int x, y;
	/**
	 * -1 means no animation yet, and advance does nothing until play is called.
	 */
	private int anim = -1;
	private int loops;
	private int frame;
	private int elapsed;
	private boolean done;
	// bit 0 mirrors horizontally, bit 1 vertically, as the unit flags
	int transform;

	Sprite(Image art, int x, int y) {
		this.image = art;
		this.x = x;
		this.y = y;
	}

	/**
	 * Keeps a running animation going when it is asked for again; a different one starts over.
	 */
	final void setAnimation(int anim, int loops) {
		if (this.anim != anim) {
			play(anim, loops);
		}
	}

	/**
	 * Starts the animation from its first frame; loops of -1 run for ever.
	 */
	final void play(int anim, int loops) {
		this.anim = anim;
		this.loops = loops;
		this.frame = 0;
		this.elapsed = 0;
		this.done = false;
	}

	final void update(int dt) {
		advance(dt);
	}

	final void advance(int dt) {
		if (anim < 0 || done) {
			return;
		}
		elapsed += dt;
		// A long dt can pass several frames in one call, and the rest carries over, e.g. dt 130
		// moves 2 frames and keeps 10 ms.
		while (elapsed >= FRAME_MS && !done) {
			elapsed -= FRAME_MS;
			if (++frame >= FRAMES) {
				// a positive loop count runs down and holds the last frame when it ends
				if (loops > 0 && --loops == 0) {
					frame = FRAMES - 1;
					done = true;
				} else {
					// Zero or negative loops wrap back to frame 0 for ever.
					frame = 0;
				}
			}
		}
	}

	final int loopsLeft() {
		return loops;
	}

	final boolean isDone() {
		return done;
	}

	final int phase() {
		return frame;
	}

	final int currentAnim() {
		return anim;
	}

	final void setFrame(int frame) {
		this.frame = frame;
		// Elapsed restarts so the chosen frame shows for a full FRAME_MS.
		this.elapsed = 0;
	}

	final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	final Image getImage() {
		return image;
	}

	final void setImage(Image image) {
		this.image = image;
	}

	/**
	 * Draws the frame centred on the position.
	 */
	final void paint() {
		if (image == null) {
			return;
		}
		int trans = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		// Both flag bits give a 180 degree turn, since mirroring both ways equals half a turn.
		if ((transform & 3) == 1) {
			trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		} else if ((transform & 3) == 2) {
			trans = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
		} else if ((transform & 3) == 3) {
			trans = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
		}
		GameScreen.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), trans, x, y,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * World pixel at the view's top-left; layer 0 scrolls with the view, others are fixed.
	 */
	static int originX(int layer) {
		return layer == 0 ? GameScreen.cameraX : 0;
	}

	static int originY(int layer) {
		return layer == 0 ? GameScreen.cameraY : 0;
	}
}
