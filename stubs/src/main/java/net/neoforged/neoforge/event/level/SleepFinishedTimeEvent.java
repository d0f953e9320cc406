// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;

/** Posted when everyone slept through the night; listeners may change the time the level wakes up to. */
public class SleepFinishedTimeEvent extends LevelEvent {
    private final long minTime;
    private long newTime;

    public SleepFinishedTimeEvent(ServerLevel level, long newTime, long minTime) {
        super(level);
        this.newTime = newTime;
        this.minTime = minTime;
    }

    public long getNewTime() { return newTime; }

    /** Sets the new time; false (and no change) when it is before the current time. */
    public boolean setTimeAddition(long newTimeIn) {
        if (minTime > newTimeIn) return false;
        this.newTime = newTimeIn;
        return true;
    }
}
