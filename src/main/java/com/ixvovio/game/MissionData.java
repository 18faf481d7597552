package com.ixvovio.game;

import java.io.DataInputStream;
import java.io.IOException;

public class MissionData
{
	private String title;

	private String subtitle;

	private String footer;

	private String description;

	public int nameCount;

	private String[] slotNames;

	/**
	 * Creates a new <code>MissionData</code> set.
	 */
	public MissionData()
	{
        // Five slots of four values each, and one name per slot.
        slots = new int[5][4];
        slotNames =
            new String[5];
	}

	/**
	 * <p>
	 * Gets the mission data slot name count.
	 * </p>
	 *
	 * @return the mission data slot name count.
	 */
	public static int getNameCount(MissionData md)
	{
		return md.nameCount;
	}

	/**
	 * <p>
	 * Gets the mission title.
	 * </p>
	 *
	 * @return the mission title.
	 */
	public static String getTitle(MissionData md)
	{
		return md.title;
	}

	/**
	 * <p>
	 * Gets the mission data subtitle.
	 * </p>
	 *
	 * @return the mission data subtitle.
	 */
	public static String getSubtitle(MissionData md)
	{
		return md.subtitle;
	}

	/**
	 * <p>
	 * Gets the mission description.
	 * </p>
	 *
	 * @return the mission description.
	 */
	public static String getDescription(MissionData md)
	{
		return md.description;
	}

	/**
	 * <p>
	 * Gets the mission data footer.
	 * </p>
	 *
	 * @return the mission data footer.
	 */
	public static String getFooter(MissionData md)
	{
		return md.footer;
	}

    public int startX, startY;

    public int lives;

    public int timeLimit;

    public int targetCount;

    public int width;

    public int height;

    public int layout;

    public int checkpoints;

    public int goal;

    public int bonus;

    public int speed;

    public int traffic;

    public int lanes;

    public int reward;

    public int penalty;

    public int cars;

    public int pedestrians;

    public int speedLimit;

    public int fuel;

    public int weather;

    public int difficulty;

    public int[][]
        slots;

	/**
	 * <p>
	 * Gets the mission data slot name.
	 * </p>
	 *
	 * @param index
	 *            the slot index.
	 *
	 * @return the slot name, or null if it has none.
	 */
	public static String getSlotName(MissionData md, int index)
	{
		// Index must be 0 to 4. Empty names are stored as null.
		return md.slotNames[index];
	}

	/**
	 * <p>
	 * Gets the mission data slot values.
	 * </p>
	 *
	 * @param item
	 *            the mission data slot item to fetch.
	 * @return the mission data slot values.
	 */
	public static int[] getSlot(MissionData md, short item)
	{
		// Index must be 0 to 4. The live array is returned, so writes change the mission.
		return md.slots[item];
	}

	/**
	 * <p>
	 * Loads the mission data.
	 * </p>

	 * @param missionId
	 *            resource index of the mission data.
	 */
	public static void loadData(int missionId, MissionData md)
	{
		try
		{
            // The stream must be a DataInputStream, or the cast throws.
            DataInputStream dm =
                (DataInputStream)GameMIDletDRV.resources.getStream(5, missionId);

            int index;

            // Read order must match the resource exactly: 23 shorts, 4 UTF strings, then 5 slots.
            // Each short is sign-extended to -32768..32767.
            md.startX = dm.readShort();
			md.startY = dm.readShort();
			md.nameCount = dm.readShort();
			md.timeLimit = dm.readShort();
			md.targetCount = dm.readShort();
			md.speed = dm.readShort();
			md.traffic = dm.readShort();
			md.lanes = dm.readShort();
			md.reward = dm.readShort();
			md.penalty = dm.readShort();
			md.cars = dm.readShort();
			md.pedestrians = dm.readShort();
			md.speedLimit = dm.readShort();
			md.fuel = dm.readShort();
			md.weather = dm.readShort();
			md.difficulty = dm.readShort();
			md.width = dm.readShort();
			md.height = dm.readShort();
			md.layout = dm.readShort();
			md.bonus = dm.readShort();
			md.lives = dm.readShort();
			md.checkpoints = dm.readShort();
			md.goal = dm.readShort();

			md.title = dm.readUTF();
			md.subtitle = dm.readUTF();
			md.description = dm.readUTF();
			md.footer = dm.readUTF();

			for(index = 0; index < 5; index++)
			{
				md.slots[index][0] = dm.readShort();
				md.slots[index][1] = dm.readShort();

				// Only the first nameCount slots carry a name.
				if(index < md.nameCount)
				{
					md.slotNames[index] = dm.readUTF();

					if(md.slotNames[index].length() == 0)
					{
						md.slotNames[index] = null;
					}
				}
				else
				{
					md.slotNames[index] = null;
				}

                md.slots[index][2] = dm.readShort();
                md.slots[index][3] = dm.readShort();
			}
		}
		catch(IOException ex)
		{
			// A read error leaves md partly filled, with earlier fields updated and later ones
			// from before.
			return;
		}
	}
}
