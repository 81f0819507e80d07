/*
 * Plays one start of the MIDlet as a chain: the tests run in name order, and each begins where the
 * one before left the game, so none can run alone. Each key press is repeated until the game's
 * fields, read by reflection, show the expected change.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One start of the MIDlet, played through in order with keys on the shown canvas, the game's own
 * thread running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static int state() throws Exception {
        return Phone.num(Phone.game(), "state");
    }

    static Object tune() throws Exception {
        return Phone.get(Phone.game(), "player");
    }

    /**
     * Waits for the player field to hold a started player, then reads the field again to return
     * it.
     */
    static Player tuneStarted() throws Exception {
        Phone.waitFor("the tune", () -> tune() != null && ((Player)tune()).getState() == Player.STARTED);
        return (Player)tune();
    }

    /**
     * Presses key -2 until the field equals index, and each press must change the value within
     * pressUntil's retries. Reaching a lower index relies on the menu wrapping, as test d shows
     * going from 5 to 0.
     */
    static void pick(String field, int index) throws Exception {
        while(Phone.num(Phone.game(), field) != index) {
            int before = Phone.num(Phone.game(), field);
            Phone.pressUntil(-2, field + " to move", () -> Phone.num(Phone.game(), field) != before);
        }
    }

    /** Item 1 of the menu turns the sound off, stopping the tune, then on again. */
    static void toggleSound(String menu) throws Exception {
        pick(menu, 1);
        Phone.pressUntil(-5, "sound off", () -> Phone.num(Phone.game(), "soundOn") == 0);
        assertNull(tune());
        Phone.pressUntil(-5, "sound on", () -> Phone.num(Phone.game(), "soundOn") == 1);
    }

    /**
     * Selecting the first main-menu item with -5 enters state 172, the run that the pause tests
     * leave and return to.
     */
    static void runToOffer() throws Exception {
        pick("menuIndex", 0);
        Phone.pressUntil(-5, 172);
    }

    @Test
    public void a_startShowsTheSplashAndMakesTheRecordStore() throws Exception {
        Phone.start();
        assertEquals("GameCanvas", Phone.current().getClass().getName());
        assertEquals("MenuScreen", Phone.get(Phone.current(), "scene").getClass().getName());
        assertEquals("RiverGameCanvas", Phone.game().getClass().getName());
        assertEquals(-1, state());
        // The store exists as soon as the MIDlet starts, and record 1 holds the score as the text
        // 0.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("loveriver_db"));
        RecordStore store = RecordStore.openRecordStore("loveriver_db", false);
        assertEquals("0", new String(store.getRecord(1)));
        store.closeRecordStore();
    }

    @Test
    public void b_leftSoftKeyAtTheMusicPromptLoopsTheTuneAndShowsTheGame() throws Exception {
        Object menu = Phone.get(Phone.current(), "scene");
        Phone.waitFor("the music prompt", () -> Phone.num(menu, "state") == 1);
        // Key -6 is the left soft key here. After it, the menu scene reaches state 2, the static
        // MenuScreen flag is set and the Music player loops with count -1.
        Phone.pressUntil(-6, "the slot clip", () -> Phone.num(menu, "state") == 2);
        assertEquals(true, Phone.get(Phone.type("MenuScreen"), "playing"));
        Player tune = (Player)Phone.get(Phone.type("Music"), "player");
        assertEquals(Player.STARTED, tune.getState());
        assertEquals(-1, Phone.num(tune, "iLoopCount"));
        Phone.waitFor("the game canvas", () -> Phone.current() == Phone.game());
        Phone.waitFor("the title", () -> state() == 1);
        assertEquals(1, Phone.num(Phone.game(), "soundOn"));
    }

    @Test
    public void c_anyKeyLeavesTheTitleAndItsTune() throws Exception {
        tuneStarted();
        // The title's tune is musicId 0, and any key, here '7', leaves for state 2.
        assertEquals(0, Phone.num(Phone.game(), "musicId"));
        Phone.pressUntil('7', 2);
    }

    @Test
    public void d_mainMenuWrapsAndPicks() throws Exception {
        // Key -1 reaches the last item, index 5, and -2 from there wraps to the first.
        Phone.pressUntil(-1, "the last item", () -> Phone.num(Phone.game(), "menuIndex") == 5);
        Phone.pressUntil(-2, "the first item", () -> Phone.num(Phone.game(), "menuIndex") == 0);
        pick("menuIndex", 3);
        // Key -6 on item 3 opens state 4, and -7 returns to the menu's state 2.
        Phone.pressUntil(-6, 4);
        Phone.pressUntil(-7, 2);
    }

    @Test
    public void e_soundTurnsOffAndOnFromTheMainMenu() throws Exception {
        toggleSound("menuIndex");
    }

    @Test
    public void f_helpAndAboutScrollAndGoBack() throws Exception {
        pick("menuIndex", 2);
        Phone.pressUntil(-5, 3);
        Phone.pressUntil(-2, "a scroll down", () -> Phone.num(Phone.game(), "scrollIndex") == 1);
        Phone.pressUntil(-1, "a scroll up", () -> Phone.num(Phone.game(), "scrollIndex") == 0);
        Phone.pressUntil(-7, 2);
        pick("menuIndex", 3);
        Phone.pressUntil(-5, 4);
        Phone.pressUntil(-2, "a scroll down", () -> Phone.num(Phone.game(), "scrollIndex") == 1);
        Phone.pressUntil(-7, 2);
        // Leaving state 4 reset the scroll position to 0.
        assertEquals(0, Phone.num(Phone.game(), "scrollIndex"));
    }

    @Test
    public void g_pauseMenuResumesTogglesSoundHelpsAndQuits() throws Exception {
        runToOffer();
        // The run plays musicId 1. Key -6 pauses into state 20, which stores 172 in resumeState
        // and clears the player.
        assertEquals(1, Phone.num(Phone.game(), "musicId"));
        Phone.pressUntil(-6, 20);
        assertEquals(172, Phone.num(Phone.game(), "resumeState"));
        assertNull(tune());
        toggleSound("pauseMenuIndex");
        pick("pauseMenuIndex", 2);
        Phone.pressUntil(-5, 3);
        // Key -7 from the pause menu's help goes back to state 20, not to the main menu.
        Phone.pressUntil(-7, 20);
        pick("pauseMenuIndex", 0);
        Phone.pressUntil(-5, 172);
        Player tune = tuneStarted();
        assertEquals(-1, Phone.num(tune, "iLoopCount"));

        Phone.pressUntil(-6, 20);
        // Item 3 asks in state 91: -7 there returns to the pause menu, and -6 confirms and goes to
        // state 2.
        pick("pauseMenuIndex", 3);
        Phone.pressUntil(-5, 91);
        Phone.pressUntil(-7, 20);
        Phone.pressUntil(-5, 91);
        Phone.pressUntil(-6, 2);
    }

    @Test
    public void h_anInterruptParksTheRunUntilTheRightSoftKey() throws Exception {
        runToOffer();
        // Key -7 parks the run in state 40 with no player, and -7 again resumes state 172 with the
        // tune.
        Phone.pressUntil(-7, 40);
        assertNull(tune());
        Phone.pressUntil(-7, 172);
        tuneStarted();

        Display display = Display.getDisplay(Phone.midlet);
        // Showing another screen, as a call would, also parks the run in state 40. The canvas must
        // be shown again before -7 resumes it.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the parked run", () -> state() == 40);
        display.setCurrent((javax.microedition.lcdui.Displayable)Phone.game());
        Phone.waitFor("the game shown again", () -> Phone.current() == Phone.game());
        Phone.pressUntil(-7, 172);
        tuneStarted();
    }

    @Test
    public void i_leavingAsksThenOffersMoreGamesAndExits() throws Exception {
        // Quits the run left by test h to the main menu, then opens items 5 (state 88) and 4
        // (state 89), backing out of each with -7. It then confirms item 4 with -6 into state 90,
        // and -7 there ends the MIDlet.
        Phone.pressUntil(-6, 20);
        pick("pauseMenuIndex", 3);
        Phone.pressUntil(-5, 91);
        Phone.pressUntil(-6, 2);
        pick("menuIndex", 5);
        Phone.pressUntil(-5, 88);
        Phone.pressUntil(-7, 2);
        Phone.pressUntil(-1, "the exit item", () -> Phone.num(Phone.game(), "menuIndex") == 4);
        Phone.pressUntil(-5, 89);
        Phone.pressUntil(-7, 2);
        Phone.pressUntil(-5, 89);
        Phone.pressUntil(-6, 90);
        Phone.pressUntil(-7, "the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
