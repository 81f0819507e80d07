/*
 * Drives one shared game object, step by step, through its offer, course and arrival states. The
 * game is started with the left soft key and frozen once in the class setup. Helpers read and
 * write the game's and its boat's fields by name, set the held key before stepping, and put states
 * and boats in place directly. Each test therefore sets what it relies on rather than trusting
 * what an earlier test left, since JUnit fixes no order. Expected values are the game's own
 * results for given seeds, tiles and speeds.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Offers, the course and the arrival, with the game's own thread held and the steps taken here.
 */
public class CourseTest {
    /**
     * The frozen game, shared by every test here; any field a test changes stays changed for the
     * next one.
     */
    static Object g;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.startGame(-6);
        g = Phone.freeze();
    }

    static int num(String field) throws Exception {
        return Phone.num(g, field);
    }

    static int boat(String field) throws Exception {
        return Phone.num(Phone.get(g, "boat"), field);
    }

    static void set(String field, Object value) throws Exception {
        Phone.set(g, field, value);
    }

    static void setBoat(String field, int value) throws Exception {
        Phone.set(Phone.get(g, "boat"), field, value);
    }

    /**
     * keyCode is set once before the loop, so the key counts as held for all n steps; 0 is no key.
     */
    static void steps(int n, int keyCode) throws Exception {
        set("keyCode", keyCode);
        for(int i=0; i<n; i++) Phone.step(g);
    }

    static void stepUntil(int state, int keyCode) throws Exception {
        set("keyCode", keyCode);
        // Gives up after 500 steps, and the assertion then fails instead of the loop running on.
        for(int i=0; i<500 && num("state") != state; i++) Phone.step(g);
        assertEquals(state, num("state"));
    }

    /**
     * A press as the host delivers it, held for the steps given, then released. The key is marked
     * down again before the release, so that the release is seen to arrive.
     */
    static void hold(int keyCode, int n) throws Exception {
        Phone.press(keyCode);
        // The press reaches keyCode on the host's side, not through step, so stepping waits until
        // it shows.
        Phone.waitFor("the press", () -> num("keyCode") == keyCode);
        for(int i=0; i<n; i++) Phone.step(g);
        set("keyCode", keyCode);
        Phone.release(keyCode);
        Phone.waitFor("the release", () -> num("keyCode") == 0);
    }

    /** A new run from the main menu, its offer drawn from the seed. */
    static void offer(long seed) throws Exception {
        set("random", new Random(seed));
        set("state", 2);
        set("menuIndex", 0);
        steps(1, -5);
        assertEquals(171, num("state"));
        steps(16, 0);
        assertEquals(172, num("state"));
    }

    /** The offer of seed 1 again, as 170 makes it after a ride. */
    static void reoffer() throws Exception {
        // One value is drawn before the game gets the generator, so the game's draws start from
        // seed 1's second value.
        Random random = new Random(1);
        random.nextInt();
        set("random", random);
        set("shipTier", 3);
        set("state", 170);
        steps(1, 0);
    }

    /** The course of a level, past its countdown, with the boat at (720, 960) going at 60. */
    static void course(int level) throws Exception {
        set("levelIndex", level);
        set("state", 101);
        // 101 reaches 102 in one step and 103 after 44 more, the same count
        // theCourseLoadsCountsDownAndSteers checks as 43 plus 1.
        steps(1, 0);
        assertEquals(102, num("state"));
        steps(44, 0);
        assertEquals(103, num("state"));
        placeBoat(720, 960);
        setBoat("vy", 60);
    }

    static void placeBoat(int x, int y) throws Exception {
        set("boat", Phone.type("Boat").getConstructor(int.class, int.class, int.class).newInstance(0, x, y));
        set("cameraY", y / 10 - 36);
        set("onGround", 0);
        set("earned", 0);
    }

    /** Tile rows 7 to 9, around and ahead of the boat at (720, 960), between the walls. */
    static void tiles(int tile) throws Exception {
        // The game's own array is changed in place, so the next step reads these tiles.
        byte[][] map = (byte[][])Phone.get(g, "tileMap");
        for(int row=7; row<=9; row++)
            for(int col=1; col<15; col++) map[row][col] = (byte)tile;
    }

    /** Steers up to the passenger of the seed's offer and takes them on at stage 1. */
    static void takePassenger(long seed) throws Exception {
        offer(seed);
        set("keyCode", -4);
        while(num("dialogStage") == 0) Phone.step(g);
        steps(1, -5);
        assertEquals(1, num("metFlag"));
        stepUntil(173, -4);
        steps(18, 0);
    }

    @Test
    public void takingThePassengerLeadsToTheCourse() throws Exception {
        takePassenger(1);
        // For seed 1, mapType 1 is 13 % 3, the rule that levels 0 and 4 show in
        // theCourseLoadsCountsDownAndSteers.
        assertEquals(8900, num("fare"));
        assertEquals(102, num("state"));
        assertEquals(13, num("levelIndex"));
        assertEquals(1, num("mapType"));
        assertEquals(3000, num("timerCountdown"));
    }

    @Test
    public void passingThePassengerByBringsANewOffer() throws Exception {
        offer(1);
        stepUntil(173, -4);
        assertEquals(0, num("metFlag"));
        steps(18, 0);
        assertEquals(171, num("state"));
        assertEquals(2, num("attemptCount"));
    }

    @Test
    public void theFourthOfferMeetsOnItsOwn() throws Exception {
        offer(1);
        set("attemptCount", 4);
        stepUntil(173, -4);
        assertEquals(1, num("metFlag"));
    }

    @Test
    public void aSameGroupPairGoesStraightToTheArrival() throws Exception {
        takePassenger(5);
        assertEquals(181, num("state"));
        assertEquals(1, num("earned"));
        assertEquals(0, num("endingIndex"));
    }

    @Test
    public void fareAndTimerFollowTheRidesDone() throws Exception {
        offer(1);
        set("completedCount", 3);
        // Index 13 is the level of seed 1's offer; with it at 2 and completedCount 3, the fare
        // rises by 300 and the timer falls to 2500.
        Array.setInt(Phone.get(g, "encounterCounts"), 13, 2);
        reoffer();
        assertEquals(2500, num("timerCountdown"));
        assertEquals(8900 + 300, num("fare"));
        set("completedCount", 30);
        reoffer();
        assertEquals(1000, num("timerCountdown"));
    }

    @Test
    public void theCourseLoadsCountsDownAndSteers() throws Exception {
        for(int level : new int[] {0, 4}) {
            set("levelIndex", level);
            set("state", 101);
            steps(1, 0);
            // Both levels load 24 obstacles and tile 7 at row 599, column 15.
            assertEquals(level % 3, num("mapType"));
            assertEquals(24, num("obstacleCount"));
            assertEquals(7, ((byte[][])Phone.get(g, "tileMap"))[599][15]);
            steps(43, 0);
            assertEquals(102, num("state"));
            steps(1, 0);
            assertEquals(103, num("state"));
        }
        int x = boat("x");
        int y = boat("y");
        steps(1, -3);
        assertEquals(-16, boat("vx"));
        assertEquals(x - 16, boat("x"));
        assertTrue(boat("y") > y);
        setBoat("vy", 40);
        steps(1, -5);
        // A plain step adds 2 to vy (50 becomes 52 below) and -5 takes 8 off, so 40 ends at 34.
        assertEquals(40 + 2 - 8, boat("vy"));
    }

    @Test
    public void steeringBrakingAndStunKeepTheirLimits() throws Exception {
        course(0);
        steps(5, -3);
        // Four steps of -16 would reach -64, so five end at the limit, -60.
        assertEquals(-60, boat("vx"));
        steps(1, 0);
        // With no key, vx eases back by 4 a step, and from 2 it stops at 0 instead of passing it.
        assertEquals(-56, boat("vx"));
        setBoat("vx", 2);
        steps(1, 0);
        assertEquals(0, boat("vx"));
        setBoat("vy", 5);
        steps(1, -5);
        // Braking from 5 ends at 1, not at 5 + 2 - 8 = -1.
        assertEquals(1, boat("vy"));
        setBoat("vy", 50);
        steps(1, 0);
        assertEquals(52, boat("vy"));
        set("stunTimer", 15);
        steps(1, -4);
        // While stunTimer runs, -4 moves nothing and the timer drops by one a step.
        assertEquals(0, boat("vx"));
        assertEquals(14, num("stunTimer"));
    }

    @Test
    public void wallsBounceTheBoatBackAndHurtIt() throws Exception {
        course(0);
        placeBoat(1650, 960);
        setBoat("vx", 60);
        setBoat("vy", 60);
        steps(1, -4);
        // At x 1650 going right at 60, one step turns vx to -15, trims vy by 3 and costs 2 health.
        assertEquals(-15, boat("vx"));
        assertEquals(57, boat("vy"));
        assertEquals(98, boat("health"));

        course(0);
        ((byte[][])Phone.get(g, "tileMap"))[9][6] = 7;
        steps(1, 0);
        assertEquals(-7, boat("vy"));
        assertEquals(98, boat("health"));
    }

    @Test
    public void aRampBlocksOnTheWaterAndBouncesAfterALanding() throws Exception {
        course(0);
        tiles(6);
        steps(1, 0);
        assertTrue(boat("vy") < 0);

        course(0);
        tiles(6);
        set("onGround", 1);
        // Landing on tile 6 from vz 72 with onGround 1 earns 25, costs 8 health and throws the
        // boat to z -53, above the water.
        setBoat("vz", 72);
        steps(1, 0);
        assertEquals(25, num("earned"));
        assertEquals(92, boat("health"));
        assertEquals(-53, boat("z"));
    }

    @Test
    public void surfaceTilesLaunchStunBoostAndSlow() throws Exception {
        course(0);
        tiles(41);
        steps(1, 0);
        assertEquals(-80, boat("z"));

        course(0);
        tiles(31);
        steps(1, 0);
        assertEquals(15, num("stunTimer"));
        set("stunTimer", 0);

        // stunTimer was cleared by hand above, as course and placeBoat leave it alone.
        course(0);
        tiles(40);
        steps(1, 0);
        assertEquals(5, num("earned"));
        assertEquals(100, boat("vy"));

        // Levels 1 and 2 give map types 1 and 2, so tiles 3 and 0 are read under those maps.
        course(1);
        tiles(3);
        steps(1, 0);
        assertEquals(55, boat("vy"));
        assertEquals(1, num("bumpFlag"));

        course(2);
        tiles(0);
        steps(1, 0);
        assertEquals(1, num("brakeFlag"));
        steps(1, -4);
        assertEquals(8, boat("vx"));
    }

    @Test
    public void theCrashTileCostsHealthAndRelaunches() throws Exception {
        course(0);
        tiles(46);
        steps(1, 0);
        // Tile 46 leads at once to 161 and earns 25; seven steps later health is 40, down from
        // 100, and the state is 162.
        assertEquals(161, num("state"));
        assertEquals(25, num("earned"));
        steps(7, 0);
        assertEquals(40, boat("health"));
        assertEquals(162, num("state"));
        steps(9, 0);
        assertEquals(103, num("state"));
        assertEquals(30 + 2, boat("vy"));
        assertEquals(-60 + 8, boat("z"));

        course(0);
        tiles(46);
        setBoat("health", 60);
        steps(8, 0);
        // From health 60 the same crash ends in 121 instead of going on to 162.
        assertEquals(121, num("state"));
    }

    @Test
    public void anObstacleIsKnockedAwayWithASplash() throws Exception {
        course(0);
        placeBoat(660, 2500);
        setBoat("vy", 60);
        steps(1, 0);
        // From (660, 2500) one step hits obstacle 0, sending it off at vy 55 and slowing the boat
        // from 60 to 49.
        Object rock = Array.get(Phone.get(g, "obstacles"), 0);
        assertEquals(1, Phone.num(rock, "phase"));
        assertEquals(55, Phone.num(rock, "vy"));
        assertEquals(49, boat("vy"));
        assertEquals(7, num("earned"));
        // Read once: the later assertNull works because slot 0 is cleared in this same array.
        Object[] splashes = (Object[])Phone.get(g, "splashes");
        assertNotNull(splashes[0]);
        steps(5, 0);
        assertNull(splashes[0]);
        steps(20, 0);
        assertEquals(2, Phone.num(rock, "phase"));
    }

    @Test
    public void theCourseEndsByTimeHealthOrTrackEnd() throws Exception {
        course(0);
        set("timerCountdown", 1);
        set("score", 50);
        set("bestScore", 40);
        steps(1, 0);
        assertEquals(121, num("state"));
        assertEquals(5, num("musicId"));
        Phone.call(g, "renderFrame");
        set("pauseStart", System.currentTimeMillis() - 3001);
        Phone.call(g, "renderFrame");
        assertEquals(2, num("state"));
        assertEquals(50, num("bestScore"));

        course(0);
        setBoat("health", 0);
        setBoat("y", 48000);
        steps(1, 0);
        assertEquals(151, num("state"));
        steps(9, 0);
        assertEquals(121, num("state"));
        assertEquals(1, num("finishFlag"));

        course(0);
        set("fare", 3000);
        setBoat("y", 48000 - 10);
        steps(1, 0);
        assertEquals(131, num("state"));
        assertEquals(6, num("musicId"));
        steps(46, 0);
        assertEquals(181, num("state"));
    }

    @Test
    public void theArrivalPaysAndCountsIntoTheScore() throws Exception {
        set("state", 180);
        set("shipTier", 0);
        set("partnerId", 2);
        set("levelIndex", 1);
        set("earned", 300);
        set("timerCountdown", 1500);
        set("fare", 4500);
        set("fareBase", 2500);
        set("score", 0);
        set("bestScore", 10);
        set("completedCount", 0);
        setBoat("health", 40);
        // One step makes earned 1500 from 300, sets ending 1 and counts a ride at index 1, the
        // levelIndex set above.
        steps(1, 0);
        assertEquals(181, num("state"));
        assertEquals(1500, num("earned"));
        assertEquals(1, num("endingIndex"));
        assertEquals(1, Array.getInt(Phone.get(g, "encounterCounts"), 1));
        stepUntil(183, 0);
        hold(-5, 2);
        assertEquals(184, num("state"));
        hold(-5, 2);
        assertEquals(185, num("state"));
        assertEquals(4500, num("score"));
        hold(-5, 2);
        assertEquals(186, num("state"));
        stepUntil(171, 0);
        // By 171 the earned 1500 is added too, 4500 + 1500 = 6000, above bestScore 10; shipTier
        // goes from 0 to 2.
        assertEquals(4500 + 1500, num("score"));
        assertEquals(4500 + 1500, num("bestScore"));
        assertEquals(1, num("completedCount"));
        assertEquals(2, num("shipTier"));
        RecordStore store = RecordStore.openRecordStore("loveriver_db", false);
        assertEquals("6000", new String(store.getRecord(1)));
        store.closeRecordStore();

        set("state", 180);
        set("earned", 100000);
        steps(1, 0);
        // Earned 100000 selects ending 2; encounterCounts is then replaced with zeros so that the
        // other tests in the shared game see no rides.
        assertEquals(2, num("endingIndex"));
        set("encounterCounts", new int[24]);
    }
}
