import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class TitleTest extends GameDriver {
	@After
	public void end() {
		stop();
	}

	@Test
	public void startShowsTheSoundQuestionThenTheTitleMenu() throws Exception {
		final GameMidlet game = start();
		waitFor("the sound question", new Condition() {
			public boolean holds() {
				return GameMidlet.strings != null && game.resourcesLoaded;
			}
		});
		ticks(2);
		press(SOFT_LEFT);
		waitFor("the title background", new Condition() {
			public boolean holds() {
				return game.titleMenu.items != null && game.resourcesLoaded;
			}
		});
		assertFalse(GameMidlet.soundPlayer.isMuted());
		assertFalse(game.initialized);
		press(FIRE);
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				return game.initialized;
			}
		});
		assertEquals(GameMidlet.strings[6], game.titleMenu.items[1]);
	}
}
