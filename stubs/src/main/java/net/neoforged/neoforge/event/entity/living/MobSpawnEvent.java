// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.entity.EntityEvent;

/** An event about a mob being spawned at a position. */
public abstract class MobSpawnEvent extends EntityEvent {
    private final Mob mob;
    private final ServerLevelAccessor level;
    private final double x;
    private final double y;
    private final double z;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Mob getEntity() { return mob; }

    public ServerLevelAccessor getLevel() { return level; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    /** Posted to decide whether a mob may spawn where it stands; FAIL forbids, SUCCEED allows, DEFAULT lets the game check. */
    public static class PositionCheck extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private Result result = Result.DEFAULT;

        public PositionCheck(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType, double x, double y, double z) {
            super(mob, level, x, y, z);
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() { return spawnType; }

        public Result getResult() { return result; }

        public void setResult(Result result) { this.result = result; }

        public enum Result {
            SUCCEED, DEFAULT, FAIL
        }
    }
}
