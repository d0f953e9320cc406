// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

/** An event about a level. */
public abstract class LevelEvent extends Event {
    private final LevelAccessor level;

    protected LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() { return level; }

    /** Posted when a level is loaded (on server start, or when a client joins a dimension). */
    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) { super(level); }
    }

    /** Posted when a level is unloaded. */
    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) { super(level); }
    }

    /** Posted when a level is saved. */
    public static class Save extends LevelEvent {
        public Save(LevelAccessor level) { super(level); }
    }
}
