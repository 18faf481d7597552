package com.ixvovio.game;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet under MicroEmulator's Headless launcher, with an in-memory record store, and
 * presses its keys as a player would.
 */
class Phone
{
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameMIDletDRV midlet;

    /** Starts the MIDlet, or a new one after the last has ended, without waiting. */
    static void launch()
    {
        if (midlet == null)
        {
            Headless.main(new String[] { "--appclassloader", "system", GameMIDletDRV.class.getName() });
        }
        else if (MIDletBridge.getCurrentMIDlet() != midlet)
        {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (GameMIDletDRV) MIDletBridge.getCurrentMIDlet();
    }

    /** A started MIDlet on its main menu. */
    static GameMIDletDRV start()
    {
        launch();
        waitFor(() -> screen() == 1);
        return midlet;
    }

    /** Ends the MIDlet and starts it again on the same record store. */
    static GameMIDletDRV restart()
    {
        midlet.destroyApp(true);
        return start();
    }

    static int screen()
    {
        return (Integer) field(midlet, "screenId");
    }

    /** The lines the menu screen shows. */
    static String text()
    {
        return String.join("\n", (String[]) field(midlet.menu, "lines"));
    }

    static Object field(Object o, String name)
    {
        try
        {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new AssertionError(ex);
        }
    }

    /** Presses and releases each key on the game view while a game runs, else on the menu. */
    static void press(int... keys)
    {
        for (int key : keys)
        {
            if (screen() == 24)
            {
                midlet.view.keyPressed(key);
                midlet.view.keyReleased(key);
            }
            else
            {
                midlet.menu.keyPressed(key);
            }
        }
    }

    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                throw new AssertionError(ex);
            }
        }
    }
}
