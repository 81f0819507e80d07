import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet tabaxi windowless under MicroEmulator, once a test JVM, and reaches into it.
 * Its classes live in MicroEmulator's MIDlet class loader, so they are reached by reflection.
 */
final class Phone {
    static MIDlet midlet;

    static synchronized MIDlet start() throws Exception {
        if(midlet == null) {
            Headless.main(new String[] {"--quiet", "tabaxi"});
            midlet = MIDletBridge.getCurrentMIDlet();
            waitFor("the splash screen", () -> current() != null);
        }
        return midlet;
    }

    /** Starts the MIDlet and answers the splash's music prompt with a soft key. */
    static Object startGame(int softKey) throws Exception {
        start();
        final Object menu = get(current(), "scene");
        waitFor("the music prompt", () -> num(menu, "state") == 1);
        press(softKey);
        waitFor("the title", () -> num(game(), "state") == 1);
        return game();
    }

    static Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** tabaxi.canvas */
    static Object game() throws Exception {
        return get(midlet.getClass(), "canvas");
    }

    static Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** A key pressed on the shown canvas, as the host delivers it. */
    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    /** A key released on the shown canvas, as the host delivers it. */
    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses a key in the running game until its state is the one given. */
    static void pressUntil(int keyCode, int state) throws Exception {
        pressUntil(keyCode, "state " + state, () -> num(game(), "state") == state);
    }

    /**
     * Presses a key until it has done what it should, again after two seconds, as a press that
     * comes while the game is busy can be cleared unseen.
     */
    static void pressUntil(int keyCode, String what, Callable<Boolean> done) throws Exception {
        for(int i=0; i<5; i++) {
            press(keyCode);
            for(long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10))
                if(done.call()) return;
        }
        fail("pressed in vain for " + what);
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
            if(done.call()) return;
        fail("waited in vain for " + what);
    }

    /**
     * Holds the game's own thread: with its next step due in the far future it spins without
     * stepping, so a test steps the game itself.
     */
    static Object freeze() throws Exception {
        Object g = game();
        long far = Long.MAX_VALUE / 4;
        do {
            set(g, "lastFrameTime", far);
            Thread.sleep(50);
        } while(((Long)get(g, "lastFrameTime")) < far);
        return g;
    }

    /** One step of the game loop, as run() makes it. */
    static void step(Object g) throws Exception {
        do {
            call(g, "handleInput");
            call(g, "updateState");
        } while(num(g, "stepRequested") == 1);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for(; c != null; c = c.getSuperclass())
            for(Field f : c.getDeclaredFields())
                if(f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    /** A field of o, or a static field when o is a Class. */
    static Object get(Object o, String name) throws Exception {
        return o instanceof Class ? field((Class<?>)o, name).get(null) : field(o.getClass(), name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number)get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        if(o instanceof Class) field((Class<?>)o, name).set(null, value);
        else field(o.getClass(), name).set(o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for(Class<?> c = o instanceof Class ? (Class<?>)o : o.getClass(); c != null; c = c.getSuperclass())
            for(Method m : c.getDeclaredMethods())
                if(m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
        throw new NoSuchMethodException(name);
    }
}
