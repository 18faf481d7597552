/*
 * Holds the game's fixed texts and tables as static final fields of an interface, so any class
 * that implements or names it reads them directly. The texts are menu entries, paired option state
 * labels, multi-line help strings, pause menu variants and short alert messages.
 */
package com.ixvovio.game;

public
interface GameText
{
    /**
     * optionOnLabels and optionOffLabels pair by index: entry i of one is the other state of entry
     * i.
     */
    public static final String[]
        optionOnLabels = {
            "Sound On", "Dir. Control", "Lane Change On",
            "Active Camera", "Traction On" },

        optionOffLabels = {
            "Sound Off", "Real Control", "Lane Change Off",
            "Passive Camera", "Traction Off" },

        mainMenuItems = {
            "Undercover", "Driving Games", "High Scores",
            "Options", "How to Play", "About" },

        continueMenuItems = {
            "Continue Game", "New Game" },

        pauseMenuItems = {
            "Return to game", "Show Mission",
            "Quick Guide", "Options", "Exit to menu" },

        pauseSimpleItems = {
            "Return to game", "Exit game" },

        cheatHelp = {
            "All weapons\nPS2: L1, L2, Square, Circle, R1, R2, R2\nXBOX: L, L, X, Y, Y, R, R",
            "Infinite ammo\nPS2: L1, L2, R1, R2, Square, Circle, Square\nXBOX: L, L, R, R, X, Y, Y",
            "Invincibility\nPS2: Square, Circle, L1, R1, L2, R2, R2\nXBOX: X, Y, L, R, L, R, R",
            "Immunity\nPS2: Square, Circle, L1, L2, R1, R2, Square\nXBOX: X, Y, L, L, R, R, Y",
            "Unlock all Cities\nPS2: Square, Circle, Circle, R1, R2, L1, L1\nXBOX: X, Y, X, Y, R, L, R",
            "Unlock all Missions\nPS2: R1, R1, L1, L2, Square, Square, Circle\nXBOX: X, X, Y, Y, R, R, L",
            "Unlock all Vehicles\nPS2: R1, L1, Square, Circle, L1, R1, Circle\nXBOX: X, X, Y, Y, L, R, L" };

    /**
     * Both tables have twelve entries, and every songLoops entry is 1.
     */
    public static final int[]
        songNumbers = {
            1, 2, 3, 4, 5, 6,
            7, 8, 9, 10, 11, 12 },

        songLoops = {
            1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1 };

    /**
     * There are fourteen alerts, and the first two texts are identical, so only the index tells
     * those two apart.
     */
    public static final String[]
        alertMessages = {
            "Careful Tanner!", "Careful Tanner!", "Hurry up!", "Slow down!",
            "Faster!", "Too close!", "Too far!", "Blocked!",
            "Stay in car!", "Too fast!", "Denied!", "Walk!",
            "Real Steering!", "Dir. Steering!" };
}
