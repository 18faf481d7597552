/*
 * Plays the driving part of the game end to end on a headless MicroEmulator through Phone's key
 * presses. Each test starts on the main menu, enters a mission with drive() or the same key
 * sequence, then reads the game's fields, the screen id and the menu lines to check steering,
 * walls, the pause menu, options and drawing. The game and event threads keep running, so
 * conditions that change over time are polled with waitFor. An assertEquals right after press()
 * relies on press() having let the event queue settle first.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GameTest
{
    /**
     * Set by each test to midlet.game once a mission is driving; the waitFor lambdas read it.
     */
    GameSession game;

    @Before
    public void mainMenu()
    {
        // start() ends a MIDlet that an earlier test left off the main menu and launches a new
        // one, so every test begins on screen 1.
        start();
    }

    @Test
    public void aMissionShowsItsBriefingThenDrivesWithTheViewFollowing()
    {
        // The same keys drive(0) uses: into Driving Games, pick Drive, then on to its briefing on
        // screen 44.
        press(DOWN, FIRE, FIRE, FIRE);
        waitFor(() -> screen() == 44);
        assertEquals("Drive", title());
        assertTrue(text().startsWith("Reach the three"));
        // While the briefing shows, the view is paused and set as the menu's overlay.
        assertTrue(midlet.view.getPaused());
        assertSame(midlet.view, midlet.menu.overlay);
        press(FIRE);
        // Screen 24 with the view unpaused is also the state drive() waits for before handing over
        // the game.
        waitFor(() -> screen() == 24 && !midlet.view.getPaused());
        game = midlet.game;
        int x = game.actors[0].position[0];
        int timeLeft = game.timeLeft;
        key(RIGHT, true);
        // 100 << 10 is 100 pixels in the 10-bit fixed point of positions; a tileX above 0 shows
        // the camera has scrolled after the car.
        waitFor(() -> game.actors[0].position[0] > x + (100 << 10) && game.camera.tileX > 0);
        key(RIGHT, false);
        // With the default directional steering, holding RIGHT leaves the car at angle 90.
        assertEquals(90, game.actors[0].angle);
        assertTrue(game.timeLeft < timeLeft);
    }

    @Test
    public void starSwitchesToRealSteeringWhereUpDrivesAndSixTurns()
    {
        game = drive(0);
        // '*' toggles the steering mode: DIRECTIONAL is cleared on the vehicle's data and the
        // message names the new mode, and the second '*' at the end shows the other message.
        press('*');
        waitFor(() -> "Real Steering!".equals(game.message) && game.showMessage);
        assertEquals(0, game.vehicles[0].data.flags & Renderer.DIRECTIONAL);
        key(UP, true);
        // In real steering UP gives speed, and RIGHT turns step by step, so the test waits until
        // the angle reaches 90 rather than checking it at once.
        waitFor(() -> game.actors[0].speed > 0);
        key(RIGHT, true);
        waitFor(() -> game.actors[0].angle >= 90);
        key(RIGHT, false);
        key(UP, false);
        press('*');
        waitFor(() -> "Dir. Steering!".equals(game.message));
    }

    @Test
    public void aWallStopsTheCarWithItsAlert()
    {
        game = drive(0);
        // Driving UP from y must hit a wall, which sets speed to 0 and keeps the car above its
        // start but below pixel 16, the height of the top tile row.
        int y = game.actors[0].position[1];
        key(UP, true);
        waitFor(() -> "Blocked!".equals(game.message));
        key(UP, false);
        assertEquals(0, game.actors[0].speed);
        assertTrue(game.actors[0].position[1] <= y);
        assertTrue(game.actors[0].position[1] > 16 << 10);
    }

    @Test
    public void thePauseMenuShowsTheMissionAndTheGuideReturnsAndExits()
    {
        game = drive(0);
        // RIGHT_SOFT opens the pause menu on screen 25 and pauses the view; its second entry shows
        // the mission text on 44 with state 7, and FIRE returns to 25.
        press(RIGHT_SOFT);
        assertEquals(25, screen());
        assertTrue(midlet.view.getPaused());
        press(DOWN, FIRE);
        assertEquals(44, screen());
        assertEquals(7, game.state);
        assertTrue(text().startsWith("Reach the three"));
        press(FIRE);
        assertEquals(25, screen());
        // The third entry shows the Quick Guide on 22, and FIRE comes back to 25 again.
        press(DOWN, DOWN, FIRE);
        assertEquals(22, screen());
        assertTrue(text().startsWith("Quick Guide"));
        press(FIRE);
        assertEquals(25, screen());
        // The first entry resumes: the timer counts down again only after screen 24 returns.
        press(FIRE);
        waitFor(() -> screen() == 24 && !midlet.view.getPaused());
        int time = game.timeLeft;
        waitFor(() -> game.timeLeft < time);
        // The fifth entry leaves the mission for the main menu, with the view back in mode 0.
        press(RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(1, screen());
        assertEquals(0, midlet.view.mode);
    }

    @Test
    public void thePauseMenuOptionsDriveTheCarOnOkAndLeaveEveryOptionAsItWasOnBack()
    {
        game = drive(0);
        press(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
        // The same five lines the main menu's Options screen shows, one per midlet.options entry.
        assertEquals("Sound Off\nDir. Control\nLane Change Off\nActive Camera\nTraction Off", text());
        // DOWN, RIGHT flips the steering line and LEFT_SOFT accepts it, so the running car loses
        // DIRECTIONAL at once.
        press(DOWN, RIGHT, LEFT_SOFT);
        assertEquals(25, screen());
        assertEquals(0, game.vehicles[0].data.flags & Renderer.DIRECTIONAL);
        press(FIRE);
        waitFor(() -> screen() == 24 && !midlet.view.getPaused());
        // In real steering RIGHT alone turns without driving, so after more than three frames
        // speed is still 0 and the HUD layer is on frame 1.
        int frame = game.frameNumber;
        key(RIGHT, true);
        waitFor(() -> game.frameNumber > frame + 3);
        key(RIGHT, false);
        assertEquals(0, game.actors[0].speed);
        assertEquals(1, game.hudLayer.getFrame());

        // Here the fourth line, the camera, is flipped but RIGHT_SOFT backs out, so ACTIVE_CAMERA
        // is still set afterwards.
        press(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, RIGHT, RIGHT_SOFT);
        assertEquals(25, screen());
        assertNotEquals(0, game.vehicles[0].data.flags & Renderer.ACTIVE_CAMERA);
        // After a restart the options read Real Control: the earlier OK saved the steering change,
        // while Back left the camera Active.
        restart();
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals("Sound Off\nReal Control\nLane Change Off\nActive Camera\nTraction Off", text());
        // Flips steering back and accepts it, so later tests start on Dir. Control.
        press(DOWN, RIGHT, LEFT_SOFT);
    }

    @Test
    public void pauseAppPausesIntoThePauseMenuAndTheGameGoesOnWhereItWas()
    {
        game = drive(0);
        // pauseApp goes straight to the pause menu, and the timer stays frozen across startApp
        // until FIRE resumes.
        midlet.pauseApp();
        assertEquals(25, screen());
        int time = game.timeLeft;
        midlet.startApp();
        assertEquals(25, screen());
        assertEquals(time, game.timeLeft);
        press(FIRE);
        waitFor(() -> game.timeLeft < time);
    }

    @Test
    public void theViewDrawsMapCarsTimerAndAlerts()
    {
        game = drive(0);
        // Paints one frame, with the game paused, into an offscreen image the size of the screen.
        midlet.view.pauseGame();
        Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        midlet.view.paint(image.getGraphics());
        int[][] view = game.camera.getBounds();
        // The car's screen pixel is its position shifted down 10 bits minus the top-left corner of
        // the camera bounds, view[0].
        int x = (game.actors[0].position[0] >> 10) - view[0][0];
        int y = (game.actors[0].position[1] >> 10) - view[0][1];
        assertEquals(0x2060ff, pixel(image, x - 4, y + 5));
        assertEquals(0xff8c00, pixel(image, x, y));
        assertEquals(0x404040, pixel(image, x, y + 16));
        assertEquals(0x604830, pixel(image, x, y - 32));
        // clipRect[0] is the corner and clipRect[1] the size, so this samples just inside the
        // bottom-left of the clip rectangle, which must be black.
        assertEquals(0, pixel(image, game.clipRect[0][0] + 1, game.clipRect[0][1] + game.clipRect[1][1] - 1));
    }

    @Test
    public void zeroStaysInTheCarWhereTheMissionSaysSoAndPoundFlipsSound()
    {
        game = drive(0);
        boolean sound = midlet.options[0];
        // Here '0' only shows the stay-in-car message, and '#' flips options[0] directly.
        press('0');
        waitFor(() -> "Stay in car!".equals(game.message));
        press('#');
        assertEquals(!sound, midlet.options[0]);
    }

    @Test
    public void theOptionsChangeHowTheCarDrivesAndIsFollowed()
    {
        // Set before drive() so the session is built with Real Control, Lane Change On, Passive
        // Camera and Traction On, by the order of the option lines.
        midlet.options[1] = false;
        midlet.options[2] = true;
        midlet.options[3] = false;
        midlet.options[4] = true;
        game = drive(0);
        midlet.view.pauseGame();
        Actor car = game.actors[0];
        // With the car at pixel (296, 296), one update puts the passive camera at 296 - 88 = 208
        // and 296 - 110 = 186, a fixed offset from the car.
        car.position[0] = car.position[1] = 296 << 10;
        game.update();
        assertEquals(296 - 88, game.camera.tileX);
        assertEquals(296 - 110, game.camera.tileY);

        // heldKeys is written as a bit mask: bit 1 alone gives speed 2 << 10 after one update, and
        // adding bit 8 turns the car to 30 on the next.
        game.heldKeys = 1;
        game.update();
        assertEquals(2 << 10, car.speed);
        game.heldKeys = 1 | 8;
        game.update();
        assertEquals(30, car.angle);

        // Re-applying options with only the third argument true changes handling: the next update
        // adds 15 degrees, brings speed to 5 << 10, and moves the camera off the fixed offset.
        Renderer.applyOptions(game.vehicles[0], false, false, true, false);
        game.update();
        assertEquals(15 + 30, car.angle);
        assertEquals(5 << 10, car.speed);
        assertTrue(game.camera.tileX > (car.position[0] >> 10) - 88);
        assertTrue(game.camera.tileY < (car.position[1] >> 10) - 110);
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        // getRGB returns ARGB; the mask drops alpha so the result compares with 0xRRGGBB
        // constants.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
