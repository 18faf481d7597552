package com.ixvovio.game;

/**
 * Something that moves on the map: a car or Tanner on foot. Positions and speeds carry 10
 * fraction bits.
 */
public class Actor
{
    public boolean visible;

    public int[] position = new int[2];

    /** Radius, in fixed point. */
    public int extent;

    /** Height in pixels. */
    public int height;

    /** Heading in degrees, 0 up the map, clockwise. */
    public int angle;

    /** Distance moved along the heading each frame; negative backs up. */
    public int speed;
}
