package com.ixvovio.game;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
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
            // A destroyApp on the event thread clears the static instance last: a MIDlet made
            // before that would lose its own.
            waitFor(() -> field(midlet, "instance") == null);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (GameMIDletDRV) MIDletBridge.getCurrentMIDlet();
    }

    /** A started MIDlet on its main menu; one elsewhere is ended and started again. */
    static GameMIDletDRV start()
    {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet && screen() != 1)
        {
            midlet.destroyApp(true);
        }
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

    /** The title over the menu's dialog. */
    static String title()
    {
        return ((String[]) field(midlet.menu, "titleLines"))[0];
    }

    /** Puts an actor on the centre of a tile and lets the game loop run a frame past it, or end. */
    static void place(int actor, int col, int row)
    {
        GameSession game = midlet.game;
        game.actors[actor].position[0] = (col * 16 + 8) << 10;
        game.actors[actor].position[1] = (row * 16 + 8) << 10;
        int frame = game.frameNumber;
        waitFor(() -> game.frameNumber > frame + 1 || game.state != 3);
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

    /** Presses and releases each key. */
    static void press(int... keys)
    {
        for (int key : keys)
        {
            key(key, true);
            key(key, false);
        }
    }

    /**
     * Presses or releases a key as the phone's keypad does, through its event queue, once the
     * screen shown has settled, and waits until the queue has handled it.
     */
    static void key(int key, boolean down)
    {
        settle();
        settle();
        if (MIDletBridge.getCurrentMIDlet() != midlet)
        {
            return;
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        if (down)
        {
            display.keyPressed(key);
        }
        else
        {
            display.keyReleased(key);
        }
        settle();
    }

    /** Waits until the event queue has handled what it holds, or the MIDlet has ended. */
    static void settle()
    {
        if (MIDletBridge.getCurrentMIDlet() != midlet)
        {
            return;
        }
        CountDownLatch handled = new CountDownLatch(1);
        GameMIDletDRV.display.callSerially(handled::countDown);
        waitFor(() -> handled.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** From the main menu into Driving Games entry index, past its briefing, to the driving. */
    static GameSession drive(int index)
    {
        press(DOWN, FIRE);
        for (int i = 0; i < index; i++)
        {
            press(DOWN);
        }
        press(FIRE, FIRE);
        waitFor(() -> screen() == 44);
        press(FIRE);
        waitFor(() -> screen() == 24 && midlet.game.state == 3);
        return midlet.game;
    }

    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out on screen " + screen());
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
