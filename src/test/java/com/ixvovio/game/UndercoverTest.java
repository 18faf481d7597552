/*
 * Plays the Undercover story from saved progress. The int at the start of record 4 of s.dat is
 * written before a test and picks the mission. The tests check which briefing appears, what is
 * saved after a win, and that finishing the last mission adds the starred entries to Driving
 * Games.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class UndercoverTest
{
    GameSession game;

    @Before
    public void mainMenu()
    {
        start();
    }

    int savedMission() throws Exception
    {
        // readInt reads the first four bytes of record 4 as a big-endian int.
        return GameSession.openRecord("s.dat", 4).readInt();
    }

    /** Undercover from the main menu, with Continue Game (0) or New Game (1) where offered, to the briefing. */
    void undercover(int choice)
    {
        press(FIRE);
        // The Continue/New choice on screen 45 is not always shown; without it FIRE leads straight
        // to screen 22, and the next FIRE to the briefing.
        if (screen() == 45)
        {
            assertEquals("Continue Game\nNew Game", text());
            if (choice == 1)
            {
                press(DOWN);
            }
            press(FIRE);
        }
        assertEquals(22, screen());
        press(FIRE);
        waitFor(() -> screen() == 44);
        game = midlet.game;
    }

    /** From the briefing of the first mission, Speed Demon, through its two checkpoints to the result. */
    void winSpeedDemon()
    {
        assertEquals("Speed Demon", title());
        press(FIRE);
        game = midlet.game;
        // Tiles (10, 18) and (26, 18) are pixels (168, 296) and (424, 296).
        place(0, 10, 18);
        place(0, 26, 18);
        waitFor(() -> screen() == 44);
        assertEquals("Mission Complete!", title());
    }

    @Test
    public void aNewStoreStartsAtTheFirstMissionAndACompletedOneSavesAndBriefsTheNext() throws Exception
    {
        // 2048 zero bytes make the saved int 0, which starts at Speed Demon; choice -1 takes no
        // DOWN if the choice screen shows.
        GameSession.writeRecord("s.dat", 4, new byte[2048]);
        undercover(-1);
        winSpeedDemon();
        press(FIRE);
        assertEquals(44, screen());
        assertEquals("Fugitive", title());
        // After the win FIRE briefs Fugitive and the saved mission becomes 6.
        assertEquals(6, savedMission());
    }

    @Test
    public void continueGameStartsAtTheSavedMissionAndNewGameAtTheFirst() throws Exception
    {
        // A saved 6 makes Continue open Fugitive, while New Game opens Speed Demon.
        GameSession.writeRecord("s.dat", 4, new byte[] { 0, 0, 0, 6 });
        restart();
        undercover(0);
        assertEquals("Fugitive", title());
        start();
        undercover(1);
        assertEquals("Speed Demon", title());
    }

    @Test
    public void theLastMissionIsFinishedOnFootAndEndsTheStoryWhichUnlocksTheStarredDrivingGames() throws Exception
    {
        GameSession.writeRecord("s.dat", 4, new byte[] { 0, 0, 0, 7 });
        undercover(0);
        assertEquals("The Drop", title());
        press(FIRE);
        // The car is placed at (10, 2), turned to 90 and placed at (10, 14) before RIGHT is held.
        place(0, 10, 2);
        game.actors[0].angle = 90;
        place(0, 10, 14);
        key(RIGHT, true);
        waitFor(() -> "Walk!".equals(game.message));
        key(RIGHT, false);
        waitFor(() -> game.actors[0].speed == 0);
        // After the car stops, '0' brings out actor 7, which is then first in drawOrder.
        press('0');
        waitFor(() -> game.actors[7].visible);
        assertEquals(7, game.drawOrder.indexAt(0));
        key(RIGHT, true);
        waitFor(() -> screen() == 44);
        key(RIGHT, false);
        assertEquals("Mission Complete!", title());
        press(FIRE);
        assertEquals(29, screen());
        // Finishing the last mission goes to the initials box and saves 0 as the mission.
        assertEquals(0, savedMission());

        restart();
        press(DOWN, FIRE);
        // After the restart, Driving Games lists the two story missions with stars.
        assertEquals("Drive\nFollow\nEvade\nKill\nDefend\n*Speed Demon*\n*Fugitive*", text());
        // Five DOWNs pick *Speed Demon*; winning it here leads to the initials box, not the next
        // briefing.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
        waitFor(() -> screen() == 44);
        winSpeedDemon();
        press(FIRE);
        assertEquals(29, screen());
    }
}
