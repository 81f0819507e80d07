/*
 * Starts the game with the right soft key, -7, and checks that no player exists in the menu, Music
 * or the game. It then presses -5 on through state 2 to state 172, where the game holds a player
 * for musicId 1 that is not started.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class MutedStartTest {
    @Test
    public void rightSoftKeyAtTheMusicPromptKeepsTheGameSilent() throws Exception {
        Object game = Phone.startGame(-7);
        assertEquals(false, Phone.get(Phone.type("MenuScreen"), "playing"));
        assertNull(Phone.get(Phone.type("Music"), "player"));
        assertEquals(0, Phone.num(game, "soundOn"));
        assertNull(Phone.get(game, "player"));

        Phone.pressUntil(-5, 2);
        Phone.pressUntil(-5, 172);
        Player tune = (Player)Phone.get(game, "player");
        assertEquals(1, Phone.num(game, "musicId"));
        assertNotEquals(Player.STARTED, tune.getState());
    }
}
