/*
 * Runs a mission one frame at a time. setState(1) loads the mission's data and map into the camera
 * and places the player, the mission cars and the checkpoint route. update reads the keys under
 * inputLock, steers the player and the mission cars, moves them against the map and each other,
 * counts down the timer and tests the goal. prepareFrame then sorts the visible sprites for
 * GameScreen and sets the meters and markers. A finished mission pauses the screen and shows
 * screen 44, and handleMenuChoice answers it with the next mission, the high-score entry, the
 * Driving Games list or the menu. Static helpers read and write RecordStore records for the saved
 * game.
 */
package com.ixvovio.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.ixvovio.tile.TileMath;

/**
 * The game: a run of missions, their cars, the driving and the mission goals, stepped one frame
 * at a time by GameScreen's loop. Positions and speeds carry 10 fraction bits.
 */
public class GameSession
{
    /**
     * 1 starts a mission, 2 shows its briefing, 3 drives, 4 shows the result, 7 shows the briefing
     * from the pause menu, 20 asks for initials.
     */
    public int state;

    /** 0 Undercover, 1 Driving Games. */
    public int gameType;

    /** The mission to play: the Driving Games list index, or Undercover's 5 and on. */
    public int missionIndex;

    /**
     * Copied from missionIndex each time a mission starts.
     */
    public int missionId;

    /**
     * Adds up across the missions of a run; only reset clears it.
     */
    public int score;

    /** Bits 0-4 directions and fire, 5-16 the keys 1-9, 0, # and *, as GameScreen sets them. */
    public int pressedKeys, heldKeys, releasedKeys;

    /**
     * Guards the three key fields between GameScreen's key events and update, which copies
     * pressedKeys and heldKeys and clears pressedKeys and releasedKeys in one step.
     */
    public final Object inputLock = new Object();

    public long frameStart, frameEnd, frameTime;

    public int frameNumber;

    public Camera camera = new Camera();

    /** Slots 0-6 are cars, 0 the player's; slot 7 is Tanner on foot. */
    public Vehicle[] vehicles = new Vehicle[8];

    public Actor[] actors = new Actor[8];

    /**
     * Set by place and cleared at each mission start; only active slots are steered or collided
     * with.
     */
    public boolean[] unitActive = new boolean[8];

    /** A car's damage; it is wrecked when the damage reaches unitMaxes of its type. */
    public int[] unitHealth = new int[8];

    /**
     * The index into unitMaxes that wrecked reads for each slot.
     */
    public int[] unitTypes = new int[8];

    /**
     * Each row is the same array as actors[i].position, so it follows the actor without copying.
     */
    public int[][] unitPositions = new int[8][];

    /** Frames of each unit type's damage strip; type 9 is the marker. */
    public static int[] unitMaxes = { 5, 5, 5, 5, 5, 5, 5, 5, 5, 1 };

    public Image[] unitImages = new Image[10];

    /** The actors that get a marker: the player first, then the mission's target. */
    public Order drawOrder = new Order();

    /** The damage meters of the player's car and of the target, the steering mode and the next checkpoint. */
    public Sprite backgroundLayer = new Sprite(), foregroundLayer = new Sprite(), hudLayer = new Sprite(),
        tileLayer = new Sprite();

    /** {{x, y}, {width, height}} of the black box under the timer. */
    public int[][] clipRect = new int[2][2];

    /** Milliseconds left; negative in a mission without a time limit. */
    public int timeLeft;

    /**
     * True while messageFrames is above zero; update recomputes it each frame.
     */
    public boolean showMessage;

    /**
     * The text of the last alert, from GameText.alertMessages.
     */
    public String message;

    /**
     * Key n of 1-9 is bit 4+n, so KEY1 is bit 5 and KEY9 bit 13; 0 is bit 14 and * bit 16.
     */
    private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, KEY1 = 1 << 5, KEY3 = 1 << 7,
        KEY7 = 1 << 11, KEY9 = 1 << 13, KEY0 = 1 << 14, STAR = 1 << 16;

    /** Mission goals, MissionData.goal. */
    private static final int DRIVE = 0, FOLLOW = 1, EVADE = 2, KILL = 3, DEFEND = 4;

    /** What a mission car does, the last value of its slot. */
    private static final int ROUTE = 0, LOOP = 1, CHASE = 2, ATTACK = 3;

    /**
     * MAX_SPEED is 8 pixels a frame in fixed point. TANNER is his slot. REACHED is the distance in
     * pixels at which a point counts as reached.
     */
    private static final int MAX_SPEED = 8 << 10, TANNER = 7, REACHED = 24;

    /**
     * A single point 48 pixels up the map, in fixed point, handed to camera.loadLayers.
     */
    private static final int[][] CAMERA_LEAD = { { 0, -48 << 10 } };

    private GameMIDletDRV midlet;
    private GameScreen screen;
    private boolean running;
    private boolean won;
    private boolean onFoot;
    /**
     * Frames left to show the current alert; alert sets 15.
     */
    private int messageFrames;
    private MissionData md = new MissionData();
    /**
     * Centres of the mission's checkpoint tiles in fixed point, at most five. The player and every
     * route-following car walk the same list.
     */
    private int[][] route = new int[5][2];
    private int routeCount;
    /**
     * One of ROUTE, LOOP, CHASE or ATTACK for each mission car.
     */
    private int[] behaviour = new int[8];
    /** The route point each car heads for; the player's is the next checkpoint. */
    private int[] waypoint = new int[8];
    /** Frames until a car can be damaged again. */
    private int[] hitDelay = new int[8];
    /**
     * One sprite per slot, tied to its actor through owner.
     */
    private Sprite[] carSprites = new Sprite[8];

    public GameSession(GameMIDletDRV midlet)
    {
        this.midlet = midlet;
        for (int i = 0; i < 8; i++)
        {
            actors[i] = new Actor();
            actors[i].extent = 6 << 10;
            actors[i].height = 14;
            // Shares the array rather than copying it, so unitPositions sees every move.
            unitPositions[i] = actors[i].position;
            unitImages[i] = GameMIDletDRV.resources.getImage(5);
            carSprites[i] = new Sprite();
            // The player's car uses image 1, Tanner image 4 and every other car image 3.
            carSprites[i].setImage(GameMIDletDRV.resources.getImage(i == 0 ? 1 : i == TANNER ? 4 : 3), 0, 1);
            carSprites[i].owner = actors[i];
            // Tanner gets no Vehicle, so vehicles[7] stays null; the driving code only reads
            // vehicles[0].
            if (i != TANNER)
            {
                vehicles[i] = new Vehicle();
            }
        }
        // Tanner is smaller than a car: radius 3 pixels and 8 high.
        actors[TANNER].extent = 3 << 10;
        actors[TANNER].height = 8;
        unitImages[8] = unitImages[0];
        unitImages[9] = GameMIDletDRV.resources.getImage(6);
        // Both damage meters get one frame per damage step of unit type 0.
        backgroundLayer.setFrames(GameMIDletDRV.resources.getImage(7), unitMaxes[0]);
        foregroundLayer.setFrames(GameMIDletDRV.resources.getImage(7), unitMaxes[0]);
        hudLayer.setFrames(GameMIDletDRV.resources.getImage(8), 2);
        tileLayer.setFrames(GameMIDletDRV.resources.getImage(9), 1);
        reset();
    }

    /**
     * A new run: no score and no mission under way. gameType and missionIndex stay as the menus
     * set them.
     */
    public void reset()
    {
        score = 0;
        // State 0 makes update do nothing until a mission is set up.
        state = 0;
        // -1 means no time limit, so the timer is neither counted nor shown.
        timeLeft = -1;
        won = false;
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public void setScreen(GameScreen screen)
    {
        this.screen = screen;
        // The camera keeps the screen as well.
        camera.screen = screen;
    }

    /**
     * State 1 sets up the mission; its briefing follows on the first frame after the loading
     * screen.
     */
    public void setState(int state)
    {
        this.state = state;
        if (state == 1)
        {
            startMission();
        }
    }

    private void startMission()
    {
        missionId = missionIndex;
        MissionData.loadData(missionId, md);
        try
        {
            // Resource set 6 holds the map text, one character per tile.
            InputStream in = GameMIDletDRV.resources.getStream(6, md.layout);
            ByteArrayOutputStream map = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read())
            {
                // Drops spaces, line breaks and other control bytes, leaving a flat run of tile
                // characters whose rows are md.width long.
                if (b > ' ')
                {
                    map.write(b);
                }
            }
            in.close();
            camera.tiles = map.toByteArray();
        }
        catch (IOException ex)
        {
        }
        camera.reset();
        camera.loadLayers(0, md.width, CAMERA_LEAD, 1);
        // The bounds are the map size in pixels less the view. The row count is the tile count
        // divided by md.width, so 400 tiles at width 20 give 20 rows.
        camera.setBounds(md.width * Camera.TILE - camera.getWidth(),
            camera.tiles.length / md.width * Camera.TILE - camera.getHeight());

        // Clears every slot, so nothing from the last mission carries over.
        for (int i = 0; i < 8; i++)
        {
            unitActive[i] = false;
            actors[i].visible = false;
            actors[i].speed = 0;
            actors[i].angle = 0;
            unitHealth[i] = 0;
            waypoint[i] = 0;
            hitDelay[i] = 0;
            if (vehicles[i] != null)
            {
                // Options 1, 4, 3 and 2 become the directional, traction, active camera and lane
                // change flags.
                Renderer.applyOptions(vehicles[i], midlet.options[1], midlet.options[4], midlet.options[3],
                    midlet.options[2]);
            }
        }
        place(0, md.startX, md.startY);
        routeCount = 0;
        int car = 1;
        // Walks the mission's five slots. A slot whose third value is 1 becomes the next car from
        // slot 1 on, with its fourth value as behaviour. Any other slot below md.checkpoints adds
        // a route point in order.
        for (int i = 0; i < 5; i++)
        {
            int[] slot = MissionData.getSlot(md, (short) i);
            if (slot[2] == 1)
            {
                behaviour[car] = slot[3];
                place(car++, slot[0], slot[1]);
            }
            else if (i < md.checkpoints)
            {
                route[routeCount][0] = center(slot[0]);
                route[routeCount++][1] = center(slot[1]);
            }
        }
        onFoot = false;
        // The markers go on the player's car and on slot 1, the mission's target.
        drawOrder.index[0] = 0;
        drawOrder.index[1] = 1;
        messageFrames = 0;
        showMessage = false;
        // md.timeLimit is in seconds; 0 or less gives a mission without a timer.
        timeLeft = md.timeLimit > 0 ? md.timeLimit * 1000 : -1;

        Font font = Font.getFont(0, 1, 0);
        // Without a timer the box is zero wide; otherwise it fits "00:00" in the bold font with 2
        // pixels to spare.
        clipRect[1][0] = timeLeft < 0 ? 0 : font.stringWidth("00:00") + 2;
        clipRect[1][1] = font.getHeight() + 2;
        // The box sits in the view's top right corner.
        clipRect[0][0] = GameScreen.viewX + GameScreen.viewWidth - clipRect[1][0];
        clipRect[0][1] = GameScreen.viewY;
        // Both damage meters sit 2 pixels above the view's bottom, the player's at the left and
        // the target's at the right.
        int bottom = GameScreen.viewY + GameScreen.viewHeight - backgroundLayer.getFrameHeight() - 2;
        backgroundLayer.setPosition(GameScreen.viewX + 2, bottom);
        backgroundLayer.setVisible(true);
        foregroundLayer.setPosition(GameScreen.viewX + GameScreen.viewWidth - foregroundLayer.getFrameWidth() - 2, bottom);
        hudLayer.setPosition(GameScreen.viewX + 2, GameScreen.viewY + 2);
        hudLayer.setVisible(true);
        // Puts the camera on the player before the first frame is drawn.
        follow();
    }

    private static int center(int tile)
    {
        // The pixel at the middle of the tile, column times TILE plus half a tile, shifted left 10
        // bits into fixed point.
        return (tile * Camera.TILE + Camera.TILE / 2) << 10;
    }

    private void place(int car, int col, int row)
    {
        actors[car].position[0] = center(col);
        actors[car].position[1] = center(row);
        actors[car].visible = true;
        // A placed unit is both visible and active at once.
        unitActive[car] = true;
    }

    /** The player's car, or Tanner while he is on foot. */
    private Actor player()
    {
        return actors[onFoot ? TANNER : 0];
    }

    private void showBriefing()
    {
        state = 2;
        screen.pauseGame();
        midlet.showMessageWithTitle(44, MissionData.getDescription(md), false, MissionData.getTitle(md));
    }

    /**
     * One frame: the keys, the cars, the collisions, the timer and the mission's goal.
     */
    public void update()
    {
        int pressed;
        int held;
        // Copying and clearing under the lock keeps a press made during the frame for the next
        // one. heldKeys is left alone, since it tracks keys that are still down.
        synchronized (inputLock)
        {
            pressed = pressedKeys;
            held = heldKeys;
            pressedKeys = 0;
            releasedKeys = 0;
        }
        // The keys are drained even when not running, so stale presses do not fire on resume.
        if (!running)
        {
            return;
        }
        // The briefing waits until the MIDlet has finished loading; showBriefing then moves to
        // state 2.
        if (state == 1)
        {
            if (!midlet.isLoading())
            {
                showBriefing();
            }
            return;
        }
        // Only state 3 drives; the other states wait on a menu or message.
        if (state != 3)
        {
            return;
        }

        // * flips the car between directional and classic steering and shows which one is now on.
        // It does nothing on foot.
        if ((pressed & STAR) != 0 && !onFoot)
        {
            vehicles[0].data.flags ^= Renderer.DIRECTIONAL;
            alert((vehicles[0].data.flags & Renderer.DIRECTIONAL) != 0 ? 13 : 12);
        }
        if ((pressed & KEY0) != 0)
        {
            leaveOrEnter();
        }
        Actor player = player();
        // On foot Tanner faces the held direction and walks 2 pixels a frame, or stands still when
        // no direction is held.
        if (onFoot)
        {
            int heading = direction(held);
            player.angle = heading < 0 ? player.angle : heading;
            player.speed = heading < 0 ? 0 : 2 << 10;
        }
        else
        {
            drive(held);
        }

        // Slots 1 to 6 steer themselves unless inactive or wrecked.
        for (int i = 1; i < TANNER; i++)
        {
            if (unitActive[i] && !wrecked(i))
            {
                steer(i);
            }
        }
        move();

        if (timeLeft > 0)
        {
            // Each frame takes 100 ms off. Limits are whole seconds, so the count passes exactly
            // through 10000, which gives the warning, and through 0, which checkGoal tests.
            timeLeft -= 100;
            if (timeLeft == 10000)
            {
                alert(2);
            }
        }
        if (messageFrames > 0)
        {
            messageFrames--;
        }
        showMessage = messageFrames > 0;
        follow();
        screen.repaint();
        // Tested after the move, so the goal sees this frame's positions.
        checkGoal(player);
    }

    private void drive(int held)
    {
        Actor car = actors[0];
        int flags = vehicles[0].data.flags;
        // Lane change doubles the turn rate from 15 to 30 degrees a frame, and traction doubles
        // the acceleration from one pixel to two.
        int turn = (flags & Renderer.LANE_CHANGE) != 0 ? 30 : 15;
        int accel = (flags & Renderer.TRACTION) != 0 ? 2 << 10 : 1 << 10;
        int throttle = 0;
        // Directional mode: fire backs up, and a held direction turns the car toward that heading
        // and accelerates.
        if ((flags & Renderer.DIRECTIONAL) != 0)
        {
            int heading = direction(held);
            if ((held & FIRE) != 0)
            {
                throttle = -1;
            }
            else if (heading >= 0)
            {
                car.angle = turnToward(car.angle, heading, turn);
                throttle = 1;
            }
        }
        else
        {
            // -1 for left, 1 for right and 0 for neither or both. Keys 1 and 7 count as left and 3
            // and 9 as right.
            int steer = ((held & (RIGHT | KEY3 | KEY9)) != 0 ? 1 : 0) - ((held & (LEFT | KEY1 | KEY7)) != 0 ? 1 : 0);
            // 1 and 3 spin the wheels, accelerating and turning even at a standstill; 7 and 9
            // brake. Either one doubles the turn.
            boolean burnout = (held & (KEY1 | KEY3)) != 0;
            boolean brake = (held & (KEY7 | KEY9)) != 0;
            if (burnout || brake)
            {
                turn *= 2;
            }
            // 2 brakes, 1 drives forward, -1 backs up and 0 coasts.
            throttle = brake ? 2 : (held & UP) != 0 || burnout ? 1 : (held & DOWN) != 0 ? -1 : 0;
            // A stopped car only turns during a burnout.
            if (car.speed != 0 || burnout)
            {
                car.angle = (car.angle + steer * turn + 360) % 360;
            }
        }
        if (throttle == 1)
        {
            car.speed = Math.min(car.speed + accel, MAX_SPEED);
        }
        else if (throttle == -1)
        {
            // Reversing is capped at half the top speed.
            car.speed = Math.max(car.speed - accel, -MAX_SPEED / 2);
        }
        else if (throttle == 2)
        {
            // Braking halves the speed each frame: 8192, 4096, 2048 and so on.
            car.speed /= 2;
        }
        else
        {
            // Coasting takes at most one pixel a frame off toward zero: 2500 becomes 1476, 452 and
            // then 0, and -300 becomes 0.
            car.speed -= Math.max(-1 << 10, Math.min(1 << 10, car.speed));
        }
    }

    /**
     * Steers a mission car toward its point: the next point of its route, the player or the car
     * it attacks.
     */
    private void steer(int car)
    {
        Actor a = actors[car];
        int[] target;
        // Chasers and attackers move at md.difficulty pixels a frame; route cars use md.speed.
        int speed = md.difficulty << 10;
        if (behaviour[car] == CHASE)
        {
            // Chasers follow whatever the player controls, Tanner included.
            target = player().position;
        }
        else if (behaviour[car] == ATTACK)
        {
            target = actors[1].position;
        }
        else
        {
            // A car within REACHED of its point moves to the next one; LOOP cars wrap back to the
            // first.
            if (waypoint[car] < routeCount && distance(a.position, route[waypoint[car]]) < REACHED)
            {
                waypoint[car]++;
                if (waypoint[car] == routeCount && behaviour[car] == LOOP)
                {
                    waypoint[car] = 0;
                }
            }
            // A car past its last point stops there; for slot 1 this is what checkGoal calls
            // arrived.
            if (waypoint[car] == routeCount)
            {
                a.speed = 0;
                return;
            }
            target = route[waypoint[car]];
            speed = md.speed << 10;
        }
        // Turns at most 30 degrees a frame toward the target, snapped to 15-degree headings.
        a.angle = turnToward(a.angle, headingTo(target[0] - a.position[0], target[1] - a.position[1]), 30);
        a.speed = speed;
    }

    /**
     * Moves every car and Tanner along its heading. The map's buildings stop them and footpaths
     * stop cars; a car that is run into, or that hits a wall hard, is damaged.
     */
    private void move()
    {
        for (int i = 0; i < 8; i++)
        {
            Actor a = actors[i];
            if (hitDelay[i] > 0)
            {
                // Counts down for every slot, moving or not.
                hitDelay[i]--;
            }
            if (!a.visible || a.speed == 0 || wrecked(i))
            {
                continue;
            }
            int x = a.position[0];
            int y = a.position[1];
            a.position[0] += (TileMath.sin(a.angle) * a.speed) >> 10;
            // y is subtracted so that heading 0 goes up the map, as Actor describes.
            a.position[1] -= (TileMath.cos(a.angle) * a.speed) >> 10;
            // Tanner is only stopped by '#', cars by '#' and ':'.
            int tile = blockingTile(a, i != TANNER);
            // Only cars test other units, and only while no tile blocks. j stops below TANNER, so
            // Tanner is never run into, and the first hit ends the search.
            for (int j = 0; tile == 0 && i != TANNER && j < TANNER; j++)
            {
                // Two cars of radius 6 pixels collide within 12 pixels. The car hit is damaged and
                // stopped; -1 keeps the mover itself undamaged.
                if (j != i && unitActive[j] && distance(a.position, actors[j].position) < (a.extent + actors[j].extent) >> 10)
                {
                    tile = -1;
                    damage(j);
                    actors[j].speed = 0;
                }
            }
            if (tile != 0)
            {
                // A wall hit faster than 4 pixels a frame, in either direction, damages the mover.
                if (tile != -1 && Math.abs(a.speed) > MAX_SPEED / 2)
                {
                    damage(i);
                }
                if (i == 0)
                {
                    // Only the player's car shows an alert, chosen by the blocking tile.
                    alert(tile == ':' ? 11 : tile == '#' ? 7 : 0);
                }
                // The step is undone, so the actor goes back to where it stood before this frame.
                a.position[0] = x;
                a.position[1] = y;
                a.speed = 0;
            }
        }
    }

    private int blockingTile(Actor a, boolean car)
    {
        // Tests the four corners of a square around the centre, its half side the radius in
        // pixels: bit 0 picks left or right and corner < 2 the top row. The first blocking tile
        // found is returned.
        int r = a.extent >> 10;
        for (int corner = 0; corner < 4; corner++)
        {
            int tile = camera.tileAt((a.position[0] >> 10) + ((corner & 1) == 0 ? -r : r),
                (a.position[1] >> 10) + (corner < 2 ? -r : r));
            if (tile == '#' || (car && tile == ':'))
            {
                return tile;
            }
        }
        return 0;
    }

    private void damage(int car)
    {
        // At most one hit every 10 frames, and none once wrecked.
        if (hitDelay[car] == 0 && !wrecked(car))
        {
            unitHealth[car]++;
            hitDelay[car] = 10;
        }
    }

    private boolean wrecked(int car)
    {
        return unitHealth[car] >= unitMaxes[unitTypes[car]];
    }

    /**
     * 0 leaves the car where the mission allows it and the car stands still, or gets back in
     * beside it.
     */
    private void leaveOrEnter()
    {
        Actor tanner = actors[TANNER];
        if (onFoot)
        {
            // Tanner has to be within REACHED pixels of the car to get back in.
            if (distance(tanner.position, actors[0].position) > REACHED)
            {
                alert(10);
                return;
            }
            tanner.visible = false;
            onFoot = false;
        }
        else if (md.pedestrians == 0)
        {
            alert(8);
            return;
        }
        else if (actors[0].speed != 0)
        {
            alert(9);
            return;
        }
        else
        {
            // Tanner appears where the car stands.
            TileMath.copy(tanner.position, actors[0].position);
            tanner.speed = 0;
            tanner.visible = true;
            onFoot = true;
        }
        // The player's marker goes on whatever the player controls.
        drawOrder.index[0] = onFoot ? TANNER : 0;
    }

    private void checkGoal(Actor player)
    {
        // The distance to the target car in pixels, 0 when slot 1 is inactive.
        int target = unitActive[1] ? distance(player.position, actors[1].position) : 0;
        boolean arrived = routeCount > 0 && waypoint[1] == routeCount;
        // The branches run in order, so a wreck is tested before any win, and a win or loss before
        // the time limit.
        if (wrecked(0))
        {
            endMission(false, "Your car is wrecked.");
        }
        else if (md.goal == DRIVE && distance(player.position, route[waypoint[0]]) < REACHED
            && ++waypoint[0] == routeCount)
        {
            endMission(true, null);
        }
        else if (md.goal == FOLLOW && target > 2 * md.speedLimit)
        {
            endMission(false, "You lost him.");
        }
        else if ((md.goal == FOLLOW || md.goal == DEFEND) && arrived
            || md.goal == EVADE && target > md.speedLimit || md.goal == KILL && wrecked(1))
        {
            endMission(true, null);
        }
        else if (md.goal == DEFEND && wrecked(1))
        {
            endMission(false, "The car you guard is wrecked.");
        }
        else if (timeLeft == 0)
        {
            // When time runs out, EVADE is won and every other goal is lost.
            endMission(md.goal == EVADE, "Time is up.");
        }
        else if (md.goal == FOLLOW && (target > md.speedLimit || target < 2 * REACHED))
        {
            // Warns the player following the target when closer than 48 pixels or farther than
            // md.speedLimit.
            alert(target < 2 * REACHED ? 5 : 6);
        }
    }

    private void endMission(boolean won, String text)
    {
        String title = "Mission Failed";
        if (won)
        {
            // The bonus scaled by how much of the car is undamaged: a bonus of 500 with 2 of 5
            // hits taken gives 500 * 3 / 5 = 300.
            int condition = md.bonus * (unitMaxes[0] - unitHealth[0]) / unitMaxes[0];
            // One point per tenth of a second left: 23400 ms give 234.
            int time = timeLeft > 0 ? timeLeft / 100 : 0;
            score += md.reward + condition + time;
            text = "Mission points: " + md.reward + "\nCar condition: " + condition + "\nTime bonus: " + time;
            title = "Mission Complete!";
        }
        this.won = won;
        state = 4;
        // The game is paused before screen 44 is shown; handleMenuChoice gets the answer.
        screen.pauseGame();
        midlet.playMusic(won ? 2 : 3);
        midlet.showMessageWithTitle(44, text + "\n\nScore: " + score, false, title);
    }

    /**
     * The answer to screen 44 (index -1) or to the list of screen 43. Returns the screen to show:
     * 24 goes on with the game, 25 returns to the pause menu; any other has been shown here.
     */
    public int handleMenuChoice(int index)
    {
        if (index >= 0)
        {
            // "Try again": reset clears the score, setState(1) reloads the mission, and state 3
            // drives straight away without a briefing.
            if (index == 0)
            {
                reset();
                setState(1);
                state = 3;
                return 24;
            }
            return endRun(1);
        }
        // Closing a briefing opened from the pause menu goes back to that menu.
        if (state == 7)
        {
            state = 3;
            return 25;
        }
        // Closing the mission's briefing starts driving with song 1.
        if (state == 2)
        {
            state = 3;
            midlet.playMusic(1);
            return 24;
        }
        if (won && gameType == 0)
        {
            // The next mission exists if resource set 5 holds an entry for its index. In that case
            // the run is saved and goes straight to its briefing.
            if (GameMIDletDRV.resources.getStream(5, missionIndex + 1) != null)
            {
                missionIndex++;
                midlet.saveGame();
                setState(1);
                showBriefing();
                return 44;
            }
            // The story is over: nothing is left to continue, and the starred Driving Games open.
            writeRecord("s.dat", 4, serialize(true));
            midlet.options[5] = true;
            midlet.saveOptions();
        }
        // Reached after a loss, and after the last Undercover mission or a Driving Game is won.
        if (midlet.isHighScore(score))
        {
            state = 20;
            return endRun(29);
        }
        if (gameType == 1)
        {
            midlet.showItems(43, new String[] { "Try again", "Main menu" }, false, "Driving Games");
            return 43;
        }
        return endRun(1);
    }

    private int endRun(int screenId)
    {
        // Stops the frame loop before the screen is switched.
        running = false;
        screen.stopGame();
        midlet.showScreen(screenId);
        return screenId;
    }

    private void alert(int index)
    {
        message = GameText.alertMessages[index];
        messageFrames = 15;
    }

    private void follow()
    {
        Actor a = player();
        int x = a.position[0];
        int y = a.position[1];
        if (!onFoot && (vehicles[0].data.flags & Renderer.ACTIVE_CAMERA) != 0)
        {
            // With the active camera the view turns with the car and is pushed by the camera's
            // rotated lead point.
            camera.setRotation(a.angle << 10);
            x += camera.rotatedTiles[0][0];
            y += camera.rotatedTiles[0][1];
        }
        // getWidth() << 9 is half the view in fixed point, so the player sits in the centre: a
        // view 176 wide gives 90112.
        camera.setPosition(x - (camera.getWidth() << 9), y - (camera.getHeight() << 9));
    }

    /**
     * Places the sprites of the cars on screen, sorted top to bottom, and sets the layers.
     */
    public void prepareFrame()
    {
        // Subtracting these turns a map pixel into a screen pixel inside the view.
        int left = camera.tileX - GameScreen.viewX;
        int top = camera.tileY - GameScreen.viewY;
        int n = 0;
        for (int i = 0; i < 8; i++)
        {
            Actor a = actors[i];
            if (a.visible)
            {
                Sprite s = carSprites[i];
                // A sprite's anchor is half the actor's height below its centre.
                s.setPosition((a.position[0] >> 10) - left, (a.position[1] >> 10) - top + (a.height >> 1));
                s.setVisible(true);
                int j = n++;
                // An insertion sort keeps screen.sprites from 0 to n ordered by posY, ascending.
                for (; j > 0 && screen.sprites[j - 1].posY > s.posY; j--)
                {
                    screen.sprites[j] = screen.sprites[j - 1];
                }
                screen.sprites[j] = s;
            }
        }
        // Clears the leftover entries so that sprites from an earlier frame are not kept.
        for (; n < 8; n++)
        {
            screen.sprites[n] = null;
        }
        // Damage above the last meter frame shows that last frame.
        backgroundLayer.setFrame(Math.min(unitHealth[0], unitMaxes[0] - 1));
        foregroundLayer.setVisible(unitActive[1]);
        foregroundLayer.setFrame(Math.min(unitHealth[1], unitMaxes[0] - 1));
        hudLayer.setFrame((vehicles[0].data.flags & Renderer.DIRECTIONAL) != 0 ? 0 : 1);
        // The checkpoint marker is shown only in DRIVE missions with checkpoints left, centred on
        // the next one.
        boolean checkpoint = md.goal == DRIVE && waypoint[0] < routeCount;
        tileLayer.setVisible(checkpoint);
        if (checkpoint)
        {
            tileLayer.setPosition((route[waypoint[0]][0] >> 10) - left - (tileLayer.getFrameWidth() >> 1),
                (route[waypoint[0]][1] >> 10) - top - (tileLayer.getFrameHeight() >> 1));
        }
    }

    /**
     * The heading of the held direction keys, -1 for none.
     */
    private static int direction(int held)
    {
        int dx = ((held & RIGHT) != 0 ? 1 : 0) - ((held & LEFT) != 0 ? 1 : 0);
        int dy = ((held & DOWN) != 0 ? 1 : 0) - ((held & UP) != 0 ? 1 : 0);
        // Up and right give dx 1 and dy -1, which headingTo turns into 45.
        return dx == 0 && dy == 0 ? -1 : headingTo(dx, dy);
    }

    /**
     * The heading, in steps of 15 degrees, nearest to the direction (dx, dy).
     */
    private static int headingTo(int dx, int dy)
    {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; a += 15)
        {
            // The dot product with the direction of heading a, where y grows down the screen. The
            // largest one wins and ties keep the first: for (1, -1) sin a + cos a peaks at 45.
            long dot = (long) TileMath.sin(a) * dx - (long) TileMath.cos(a) * dy;
            if (dot > bestDot)
            {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    private static int turnToward(int angle, int target, int step)
    {
        // The difference is brought into -180 to 179. From 350 toward 10 it is 20, so a step of 15
        // gives 5 and a step of 30 snaps to 10.
        int diff = ((target - angle) % 360 + 540) % 360 - 180;
        if (Math.abs(diff) <= step)
        {
            return target;
        }
        return (angle + (diff > 0 ? step : -step) + 360) % 360;
    }

    /** Distance in pixels. */
    private static int distance(int[] a, int[] b)
    {
        // Each difference becomes whole pixels before squaring, and the root is cut down to an
        // int.
        int dx = (a[0] - b[0]) >> 10;
        int dy = (a[1] - b[1]) >> 10;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Record 4 holds the saved game: the Undercover mission to continue from, 0 for none.
     */
    public boolean load(DataInputStream in, boolean apply)
    {
        try
        {
            int index = in.readInt();
            // Only a non-zero index is taken, so the current mission stays when there is no save.
            // Any read failure counts as no save.
            if (apply && index != 0)
            {
                missionIndex = index;
            }
            return index != 0;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * The saved game, one int as load reads it; blank saves none.
     */
    public byte[] serialize(boolean blank)
    {
        int index = blank ? 0 : missionIndex;
        // Four big-endian bytes, the layout DataInputStream.readInt expects.
        return new byte[] { (byte) (index >> 24), (byte) (index >> 16), (byte) (index >> 8), (byte) index };
    }

    public static byte[] readRecord(String name, int id)
    {
        try
        {
            // Opens without creating; a missing store, a missing record or any other failure gives
            // null. The finally block closes the store even when getRecord throws.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try
            {
                return rs.getRecord(id);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Writes the record, making the store and the records before it as needed.
     */
    public static boolean writeRecord(String name, int id, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try
            {
                // Record IDs are handed out in sequence from 1, so empty records are added until
                // the ID exists. A new store gets records 1 to 4 before record 4 is set.
                while (rs.getNextRecordID() <= id)
                {
                    rs.addRecord(null, 0, 0);
                }
                rs.setRecord(id, data, 0, data.length);
                return true;
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Null when the store or the record is absent.
     */
    public static DataInputStream openRecord(String name, int id)
    {
        byte[] b = readRecord(name, id);
        return b == null ? null : new DataInputStream(new ByteArrayInputStream(b));
    }

    public static void deleteStore(String name)
    {
        try
        {
            // A missing store is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex)
        {
        }
    }

    public static int getStoreSize(String name)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try
            {
                return rs.getSize();
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
            // 0 when the store is absent or cannot be read.
            return 0;
        }
    }

    public static class Order
    {
        /**
         * Slot 0 is the actor the player controls and slot 1 the target's.
         */
        int[] index = new int[2];

        public int indexAt(int i)
        {
            return index[i];
        }
    }
}
