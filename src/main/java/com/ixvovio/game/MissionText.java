package com.ixvovio.game;

public final class MissionText
{
    /**
     * The mission's briefing, read from its own data.
     */
    public static String getBriefing(int missionId)
    {
        MissionData md = new MissionData();
        MissionData.loadData(missionId, md);
        return MissionData.getDescription(md);
    }
}
