/*
 * Checks the menus around the game: start-up, the text screens, the options and how they persist,
 * selection in a list of split entries, the high-score table of a new store and the quit dialog.
 * Each test starts on the main menu from start(). Two tests end the MIDlet themselves, so the next
 * start() launches a new one.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    @Before
    public void mainMenu()
    {
        start();
    }

    @Test
    public void startShowsInitializingAndTheLoadingPictureBeforeTheMainMenu()
    {
        midlet.destroyApp(true);
        // launch() does not wait for the main menu, so the test can catch start-up while the view
        // is still in loading mode 1.
        launch();
        // showLoading shows the view first, then sets its loading mode.
        waitFor(() -> midlet.view != null && GameMIDletDRV.display.getCurrent() == midlet.view
            && midlet.view.mode == 1);
        assertNotNull(midlet.view.loadingImage);
        assertEquals("Initializing...", midlet.menu.getSelectedText());
        waitFor(() -> screen() == 1);
        assertEquals("Undercover\nDriving Games\nHigh Scores\nOptions\nHow to Play\nAbout", text());
    }

    @Test
    public void howToPlayAndAboutShowTheirTextsScrollAndReturn()
    {
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        // Screen 6 shows How to Play with its first line selected; DOWN moves the selection, which
        // is how the text scrolls.
        assertEquals(6, screen());
        assertTrue(text().startsWith("Undercover\nYou are FBI"));
        assertEquals("Undercover", midlet.menu.getSelectedText());
        press(DOWN);
        assertNotEquals("Undercover", midlet.menu.getSelectedText());
        press(LEFT_SOFT);
        assertEquals(1, screen());

        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(9, screen());
        assertTrue(text().startsWith("DRIV3R v. 1.0"));
        // About is left with RIGHT_SOFT where How to Play used LEFT_SOFT; both return to screen 1.
        press(RIGHT_SOFT);
        assertEquals(1, screen());
    }

    @Test
    public void optionsFlipKeepRestoreAndOutliveARestart()
    {
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals("Sound Off\nDir. Control\nLane Change Off\nActive Camera\nTraction Off", text());
        press(RIGHT);
        // Flipping the Sound line starts the music at once.
        assertTrue(midlet.musicPlaying);
        // DOWN, DOWN, RIGHT turns Lane Change on and DOWN, LEFT turns the camera to Passive;
        // LEFT_SOFT keeps both.
        press(DOWN, DOWN, RIGHT, DOWN, LEFT);
        assertEquals("Sound On\nDir. Control\nLane Change On\nPassive Camera\nTraction Off", text());
        press(LEFT_SOFT);
        assertEquals(1, screen());

        // Flipping Lane Change off changes options[2] at once, and RIGHT_SOFT puts it back to true
        // on the way out.
        press(DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, RIGHT);
        assertFalse(midlet.options[2]);
        press(RIGHT_SOFT);
        assertEquals(1, screen());
        assertTrue(midlet.options[2]);

        // The options outlive a restart; the test then saves back the values shown at its start so
        // later tests see them.
        restart();
        assertTrue(midlet.options[2]);
        assertFalse(midlet.options[3]);
        midlet.options[0] = false;
        midlet.options[2] = false;
        midlet.options[3] = true;
        midlet.saveOptions();
    }

    @Test
    public void aListOfMoreThanFifteenLinesSelectsTheFirstLineOfEachSplitEntry()
    {
        // Eight two-line entries make sixteen lines. Three DOWNs land on index 6, the first line
        // of Entry 3, so each DOWN skips an entry's second line.
        String[] entries = new String[8];
        for (int i = 0; i < 8; i++)
        {
            entries[i] = "Entry " + i + "\nmore";
        }
        midlet.menu.showOptions(entries);
        press(DOWN, DOWN, DOWN);
        assertEquals(6, midlet.menu.getSelectedIndex());
        assertEquals("Entry 3", midlet.menu.getSelectedText());
        // The main menu's own list is gone: the next test starts a new MIDlet.
        midlet.destroyApp(true);
    }

    @Test
    public void highScoresListFiveEntriesOfANewStore()
    {
        press(DOWN, DOWN, FIRE);
        assertEquals(30, screen());
        assertEquals("High Scores", title());
        String entry = "XXX\n0\n----------\n";
        // A new store lists five XXX/0 entries split by dashes; trim removes the last entry's
        // trailing newline.
        assertEquals((entry + entry + entry + entry + entry).trim(), text());
        press(LEFT_SOFT);
        assertEquals(1, screen());
    }

    @Test
    public void quitAsksFirstThenEndsTheProgram()
    {
        press(RIGHT_SOFT);
        // RIGHT_SOFT on the main menu opens screen 0. Return goes back; Exit ends the MIDlet, so
        // it is no longer the current one.
        assertEquals(0, screen());
        assertEquals("Return to game\nExit game", text());
        press(FIRE);
        assertEquals(1, screen());
        press(RIGHT_SOFT, DOWN, FIRE);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
