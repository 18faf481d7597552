package com.ixvovio.tile;

public final class TileBuffer
{
    /** The shared 2x2 rotation matrix, row by row, in fixed point. */
    public static final int[] matrix = new int[4];
}
