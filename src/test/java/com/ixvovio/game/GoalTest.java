/*
 * Plays each Driving Games goal to its end: checkpoints, losing a followed car, outlasting the
 * timer, wrecking a target and failing to guard one. Actors are moved and health or time are set
 * directly instead of being driven there, and the result dialog and the screens after it are then
 * checked. The high-score path also checks the initials box, the table and the record written to
 * s.dat.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class GoalTest
{
    GameSession game;

    @Before
    public void mainMenu()
    {
        start();
    }

    /** Leaves car 1 one hit from wrecked, with the given car that many pixels behind it. */
    void oneHitFromWrecked(int car, int pixels)
    {
        // Car 1's health is set one below unitMaxes[0], and the chosen actor is put that many
        // pixels to smaller x on car 1's row, so the next hit finishes it.
        game.unitHealth[1] = GameSession.unitMaxes[0] - 1;
        game.actors[car].position[0] = game.actors[1].position[0] - (pixels << 10);
        game.actors[car].position[1] = game.actors[1].position[1];
    }

    @Test
    public void driveIsWonAtItsLastCheckpointAndAHighScoreGoesIntoTheTable() throws Exception
    {
        game = drive(0);
        game.unitHealth[0] = 2;
        // place(0, 18, 2) puts the car at pixel (296, 40). After this visit and one to (34, 34)
        // the state is still 3; the mission only ends after (18, 18) and then (34, 34) again.
        place(0, 18, 2);
        place(0, 34, 34);
        assertEquals(3, game.state);
        place(0, 18, 18);
        place(0, 34, 34);
        waitFor(() -> screen() == 44);
        assertEquals("Mission Complete!", title());
        // For example, timeLeft 4500 gives 1000 + 300 + 45 = 1345.
        int score = 1000 + 300 + game.timeLeft / 100;
        assertEquals(score, game.score);
        assertTrue(text().contains("Score: " + score));

        press(FIRE);
        // FIRE on the result moves to state 20 and screen 29, a TextBox; OK with ACE enters the
        // table on screen 30 above the XXX placeholder rows.
        assertEquals(20, game.state);
        assertEquals(29, screen());
        TextBox initials = (TextBox) GameMIDletDRV.display.getCurrent();
        initials.setString("ACE");
        midlet.commandAction(midlet.cmdOk, initials);
        assertEquals(30, screen());
        assertTrue(text().startsWith("ACE\n" + score + "\n----------\nXXX\n0"));
        // Record 2 of s.dat starts with the top entry: the initials as UTF, then the score as an
        // int.
        DataInputStream record = GameSession.openRecord("s.dat", 2);
        assertEquals("ACE", record.readUTF());
        assertEquals(score, record.readInt());
        press(LEFT_SOFT);
        assertEquals(1, screen());
    }

    @Test
    public void followIsLostWhenTheCarGetsAwayAndCanBeTriedAgain()
    {
        game = drive(1);
        waitFor(() -> "Too far!".equals(game.message));
        waitFor(() -> screen() == 44);
        assertEquals("Mission Failed", title());
        assertTrue(text().startsWith("You lost him."));
        press(FIRE);
        assertEquals(43, screen());
        assertEquals("Try again\nMain menu", text());
        press(FIRE);
        waitFor(() -> screen() == 24 && !midlet.view.getPaused());
        assertEquals(3, game.state);
        assertEquals(0, game.score);
        // Try again restarts at score 0 with the player at x = 40 << 10, the centre of tile column
        // 2.
        assertEquals((2 * 16 + 8) << 10, game.actors[0].position[0]);
    }

    @Test
    public void evadeIsWonByLastingUntilTheTimeIsUp()
    {
        game = drive(2);
        // With only 300 left the timer runs out during the wait, and the result shows a time bonus
        // of 0.
        game.timeLeft = 300;
        waitFor(() -> screen() == 44);
        assertEquals("Mission Complete!", title());
        assertTrue(text().contains("Time bonus: 0"));
    }

    @Test
    public void killIsWonByRammingTheTargetUntilItIsWrecked()
    {
        game = drive(3);
        oneHitFromWrecked(0, 24);
        key(RIGHT, true);
        waitFor(() -> screen() == 44);
        key(RIGHT, false);
        assertEquals("Mission Complete!", title());
        assertEquals(GameSession.unitMaxes[0], game.unitHealth[1]);
        assertEquals(0, game.unitHealth[0]);
    }

    @Test
    public void defendIsLostWhenTheAttackerWrecksTheGuardedCar()
    {
        game = drive(4);
        // Actor 2 starts 40 pixels from car 1 and reaches it with no key pressed.
        oneHitFromWrecked(2, 40);
        waitFor(() -> screen() == 44);
        assertEquals("Mission Failed", title());
        assertTrue(text().startsWith("The car you guard"));
        // On the failure choices, DOWN, FIRE picks Main menu.
        press(FIRE, DOWN, FIRE);
        assertEquals(1, screen());
    }
}
