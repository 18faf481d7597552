package com.ixvovio.game;

import javax.microedition.lcdui.Graphics;

import com.ixvovio.tile.TileBuffer;
import com.ixvovio.tile.TileMath;

/**
 * Position is fixed point with 10 fraction bits. For example, 5120 >> 10 gives tile 5, and -1 >>
 * 10 gives -1.
 */
public class Camera
{
    int
        pivotX,
        pivotY,
        panX;

    /**
     * Upper position limits, in fixed point.
     */
    protected int
        limitX,
        limitY;

    boolean
        wrapX,
        wrapY;

    int
        pitch,
        pitchStart;

    /**
     * Camera position in whole units (position >> 10).
     */
    public int
        tileX, tileY;

    /**
     * Camera position in fixed point.
     */
    public int[]
        position = new int[2];

    public int
        layerWidth;

    public int[][]
        layerTiles;

    public int
        layerCount;

    public int
        angle;

    public int[][]
        rotatedTiles;

    public int
        zoom,
        height,
        shake;
    
    public int scale;
    public int focus;
    public int target;

    public boolean
        enabled,

        paused;

    public int
        mode;

    public int
        speed;

    /**
     * True when setPosition clamps to the limits.
     */
    boolean
        bounded;

    /**
     * The map: one character a tile, row by row, layerWidth tiles to a row. '#' is a building,
     * ':' a footpath that only walkers cross, anything else road.
     */
    public byte[] tiles;

    public static final int TILE = 16;

    /**
     * The screen whose sprites are drawn between the map rows.
     */
    public GameScreen screen;

    private int[][] bounds = new int[2][2];

    /**
     * Creates an allocated, untracked camera.
     */
    public Camera()
    {
        shake = 0;
        mode = 0;
        focus = -1;
        speed = 0;

        // Space for at most 10 layers. A count above 10 in loadLayers overruns these arrays.
        layerTiles = new int[10][];

        rotatedTiles = new int[10][];

        for(int i=0;i<10;i++)
        {
            layerTiles[i] = new int[2];
            rotatedTiles[i] = new int[2];
        }

        zoom = 1;

        reset();
    }

    /**
     * Resets an existing camera.
     */
    public void reset()
    {
        // Position, zoom and the layer arrays are left as they are; only state and limits are
        // cleared.
        mode = 0;
        paused = false;
        enabled = false;
        bounded = false;
        limitX = 0;
        limitY = 0;
        layerCount = 0;
        angle = 0;
    }

    public void setMode(int m)
    {
        mode = m;
    }

    public void setPosition(int x, int y)
    {
        // Limits apply only after setBounds. The lower limit is always 0.
        if(bounded)
        {
            if(x < 0)
            {
                x = 0;
            }
            else if(x > limitX)
            {
                x = limitX;
            }

            if(y < 0)
            {
                y = 0;
            }
            else if(y > limitY)
            {
                y = limitY;
            }
        }

        position[0] = x;
        tileX = position[0] >> 10;
        position[1] = y;
        tileY = position[1] >> 10;
    }

    /**
     * Limits the camera position to the given bounds.
     */
    public void setBounds(int maxX, int maxY)
    {
        // Whole units are scaled, so 20 becomes 20480.
        bounded = true;
        limitX = maxX << 10;
        limitY = maxY << 10;
    }

    public void setEnabled(boolean b)
    {
        enabled = b;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void setPaused(boolean b)
    {
        paused = b;
    }

    /**
     * Loads the camera layers and initial rotation
     */
    public void loadLayers(int angle, int wide, int[][] pivots, int count)
    {
        layerWidth = wide;

        // Set layer tiles
        for (int i = 0; i < count; i++)
        {
            TileMath.copy(layerTiles[i], pivots[i]);
        }

        // layerCount must be set before setRotation, or no layer is rotated.
        layerCount = count;

        setRotation(angle);
    }

    /**
     * Update orientation of camera information
     *
     * @param    rotate        Map Rotation
     */
    public void setRotation(int rotate)
    {
        angle = rotate;

        if (layerCount > 0)
        {
            if ((rotate != 0))
            {
                // Set rotation matrix
                int s = TileMath.sin(rotate >> 10);
                // Passes the angle in whole units. The result is written into the shared
                // TileBuffer.matrix, which replaces whatever it held.
                int c = TileMath.cos(rotate >> 10);

                TileMath.setMatrix(TileBuffer.matrix, c, -s, s, c);

                for (int i = 0; i < layerCount; i++)
                {
                    TileMath.transform(rotatedTiles[i], TileBuffer.matrix, layerTiles[i]);
                }
            }
            else
            {
                // Copy layers
                for (int i = 0; i < layerCount; i++)
                {
                    TileMath.copy(rotatedTiles[i], layerTiles[i]);
                }
            }
        }
    }

    /**
     * Moves the camera by delta amounts.
     */
    public void move(int deltaX, int deltaY)
    {
        // Goes through setPosition, so bounds still apply.
        setPosition(position[0] + deltaX, position[1] + deltaY);
    }

    /**
     * The tile under a point in pixels; outside the map is a building.
     */
    public int tileAt(int x, int y)
    {
        int col = x / TILE;
        int row = y / TILE;
        if (x < 0 || y < 0 || col >= layerWidth || row >= tiles.length / layerWidth)
        {
            return '#';
        }
        return tiles[row * layerWidth + col];
    }

    /**
     * Draws the visible part of the map row by row; after each row the screen draws the sprites
     * that stand on it.
     */
    public void render(Graphics g)
    {
        for (int y = tileY - tileY % TILE; y < tileY + getHeight(); y += TILE)
        {
            int top = GameScreen.viewY + y - tileY;
            for (int x = tileX - tileX % TILE; x < tileX + getWidth(); x += TILE)
            {
                int tile = tileAt(x, y);
                g.setColor(tile == '#' ? 0x604830 : tile == ':' ? 0xa0a0a0 : 0x404040);
                g.fillRect(GameScreen.viewX + x - tileX, top, TILE, TILE);
            }
            screen.drawSpriteFrame(g, 0, top);
        }
    }

    /**
     * {{left, top}, {width, height}} of the view on the map, in pixels.
     */
    public int[][] getBounds()
    {
        bounds[0][0] = tileX;
        bounds[0][1] = tileY;
        bounds[1][0] = getWidth();
        bounds[1][1] = getHeight();
        return bounds;
    }

    public int getWidth()
    {
        return GameScreen.viewWidth;
    }

    public int getHeight()
    {
        return GameScreen.viewHeight;
    }
}
