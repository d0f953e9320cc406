// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.JUMP));
    }

    /**
     * Any water counts here; the game's goal also needs the water deeper than the mob's jump
     * threshold.
     */
    @Override
    public boolean canUse() { return mob.isInWater() || mob.isInLava(); }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        if (mob.getRandom().nextFloat() < 0.8F) mob.setJumping(true);
    }
}
