/*
 * Checks that a best score survives leaving the game. The test sets the score during a run, then
 * goes out through the last main-menu item, state 88. It then reads the score back from the record
 * store as text and from a fresh game canvas built in the MIDlet's class loader. The listener is
 * added before start so it catches the link message that the exit path sends.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class ScoreStoreTest {
    @Test
    public void theBestScoreIsSavedOnLeavingAndReadAtTheNextStart() throws Exception {
        List<String> messages = new ArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(title + " " + text));
        Object game = Phone.startGame(-6);
        Phone.pressUntil(-5, 2);
        // Written straight into the field by reflection, so no play is needed to reach a score.
        Phone.set(game, "bestScore", 777);
        Phone.pressUntil(-1, "the last item", () -> Phone.num(game, "menuIndex") == 5);
        Phone.pressUntil(-5, 88);
        Phone.pressUntil(-6, "the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        Phone.waitFor("the link", () -> messages.toString().contains("http://games.example"));

        RecordStore store = RecordStore.openRecordStore("loveriver_db", false);
        assertEquals("777", new String(store.getRecord(1)));
        store.closeRecordStore();
        Object next = Phone.type("RiverGameCanvas").getConstructor().newInstance();
        assertEquals(777, Phone.num(next, "bestScore"));
    }
}
