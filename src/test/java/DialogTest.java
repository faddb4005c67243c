/*
 * Checks dialogs through the running game: the fixed panel a level tile opens, a guard's one-time
 * floating bubble, the hand-over between the main panel and its child by speaker, and line
 * wrapping in FontRenderer. Private TextBubble fields are read by reflection where no accessor
 * exists.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DialogTest {
	@Test
	public void theDialogPanelTypesOnFireHandsTheSecondSpeakerToAChildAndCloses() throws Exception {
		PlayerUnit p = Game.fresh();
		// the level's dialog lies on 3,5
		Game.putPlayer(3, 5);
		Game.step(1);
		assertSame(GameScreen.mainBubble, GameScreen.overlay);
		// HUD mode 8 is set while the panel is up, and a held right key leaves the player where it
		// stood.
		assertEquals(8, GameScreen.getHudMode());
		int x = p.posX;
		Game.hold(Game.RIGHT, 3);
		assertEquals("the player waits", x, p.posX);
		int presses = 0;
		// Taps fire until the panel closes, capped at 100 taps so that a panel that never closes
		// fails the assert instead of looping.
		while (GameScreen.overlay != null && presses < 100) {
			Game.tap(Game.FIRE);
			presses++;
		}
		assertNull(GameScreen.overlay);
		assertEquals(0, GameScreen.getHudMode());
		// five entries of about 20 characters, three a press
		assertTrue(presses > 30);
		Game.hold(Game.RIGHT, 3);
		assertTrue(p.posX > x);
	}

	@Test
	public void aGuardWithATextRangeTalksInAFloatingBubbleWhenThePlayerComesNear() throws Exception {
		Game.fresh();
		// The level's first actor is the guard (kind 6), and from 6,5 the player is within its
		// text range.
		MapState guard = GameScreen.actors[0];
		assertEquals(6, guard.kind);
		Game.putPlayer(6, 5);
		Game.step(1);
		assertNotNull(guard.overlay);
		// Up to 3000 frames for the bubble to run out by itself, with no key pressed.
		assertTrue(Game.stepUntil(() -> guard.overlay == null, 3000));
		Game.step(10);
		assertNull("once only", guard.overlay);
	}

	private static Object field(Object of, String name) throws Exception {
		// Finds only fields declared on TextBubble itself; setAccessible opens the private ones.
		java.lang.reflect.Field f = TextBubble.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	private static void pressUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// At most 30 fire taps, stopping as soon as the condition holds; the final assert fails
		// when it never did.
		for (int i = 0; i < 30 && !condition.call(); i++) {
			Game.tap(Game.FIRE);
		}
		assertTrue(condition.call());
	}

	@Test
	public void anEntryOfTheSecondPanelGoesToTheChildAndTheNextMainEntryComesBack() throws Exception {
		Game.fresh();
		String first = GameScreen.texts[0];
		// a first line shorter than a header: the hand-back compares speaker digits, not the shown text
		GameScreen.texts[0] = "#01OK";
		try {
			Game.putPlayer(3, 5);
			Game.step(1);
			TextBubble main = GameScreen.mainBubble;
			assertEquals(0, field(main, "startIndex"));
			// the '#' header of an entry is not shown
			assertEquals(GameScreen.texts[0].length() - 3, ((short[]) field(main, "lineWidths"))[0]);
			pressUntil(() -> field(main, "child") != null);
			assertTrue("the whole entry was shown", (Integer) field(main, "charIndex") >= ((short[]) field(main, "lineWidths"))[0]);
			TextBubble child = (TextBubble) field(main, "child");
			// The child starts at entry 1 while the main panel hides.
			assertEquals(1, field(child, "startIndex"));
			assertEquals(false, field(main, "visible"));
			// entry 2 is the main panel's again, with another speaker than entry 1: it reloads at that entry
			pressUntil(() -> Boolean.TRUE.equals(field(main, "visible")));
			Game.step(1);
			assertEquals(2, field(main, "startIndex"));
			assertEquals(0, field(main, "charIndex"));
			// entry 3 is the child's again: it shows it while the main panel waits
			pressUntil(() -> Boolean.TRUE.equals(field(child, "visible")));
			Game.step(1);
			assertEquals(3, field(child, "startIndex"));
			assertEquals(false, field(main, "visible"));
		} finally {
			// Restored in finally because the texts array is shared with later cases on the same
			// running game.
			GameScreen.texts[0] = first;
		}
	}

	@Test
	public void wrappingCountsOnlyTheShownCharactersAndBreaksAtSpaces() throws Exception {
		Game.start();
		FontRenderer font = new FontRenderer();
		// In Java source this is a backslash, the digit 1 and 13 shown characters, 15 in all. The
		// wrap width is that of "one two", so "three" goes to a second line.
		String text = "\\1one two three";
		font.prepare("one two");
		int width = FontRenderer.getTextWidth();
		short[] lines = font.wrapText(text, width, 0);
		// Entry 0 counts the 13 shown characters and entry 1 the 2 lines. Then come each line's
		// end offsets in the raw string: 10, after "\1one two " with its trailing space, and 15.
		assertEquals(13, lines[0]);
		assertEquals(2, lines[1]);
		assertEquals("\\1one two ", text.substring(0, lines[2]));
		assertEquals(text.length(), lines[3]);
		assertEquals("the palette code takes no room", widthOf(font, "one two three"), widthOf(font, text));
	}

	private static int widthOf(FontRenderer font, String text) {
		font.prepare(text);
		return FontRenderer.getTextWidth();
	}
}
