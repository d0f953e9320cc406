package io.github.branelia.lantea.entity.spirits;

import io.github.branelia.lantea.server.pxy887.Sight;
import io.github.branelia.lantea.server.pxy887.Spirits;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.WolfVariants;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** A pale spirit wolf with no AI goals: it watches a traveller for its stay, then walks off and is
 *  discarded once no one sees it. Striking it only sends it away. Never saved. */
public class SpiritWolf extends Wolf {

    private static final double TOO_CLOSE = 6.0;
    private static final int UNSEEN_FOR = 20;
    private static final int LONGEST = 3600;

    @Nullable private UUID watched;
    private boolean leaving, named, quiet;
    /**
     * Starts far enough back that a strike on tick 0 already passes the 10-tick gap.
     */
    private int struckAt = -100;
    private int stay, phaseTicks, unseen;
    @Nullable private BlockPos away;
    @Nullable private Vec3 showAt;

    public SpiritWolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        setInvulnerable(true);
        setPersistenceRequired();
        // always the pale variant
        level.registryAccess().registry(Registries.WOLF_VARIANT)
                .flatMap(variants -> variants.getHolder(WolfVariants.PALE)).ifPresent(this::setVariant);
    }

    /** Watch over {@code traveller} for 25 to 40 seconds. With {@code showAt} it first walks there.
     *  It names itself in chat only when {@code told}. It leaves when the traveller comes too close,
     *  is gone, or the stay runs out. */
    public void watch(ServerPlayer traveller, boolean told, @Nullable Vec3 showAt) {
        quiet = !told;
        named = quiet; // a quiet wolf counts as already named and never speaks
        watched = traveller.getUUID();
        // 20 × (25..40) gives 500 to 800 ticks.
        stay = 20 * (25 + random.nextInt(16));
        phaseTicks = 0;
        this.showAt = showAt;
    }

    @Override
    protected void registerGoals() {
        // No goals: the wolf is driven by tick alone.
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;

        phaseTicks++;
        ServerPlayer traveller = watched == null ? null : level.getServer().getPlayerList().getPlayer(watched);
        if (traveller != null && traveller.level() != level) traveller = null;

        if (!leaving && showAt != null) { // walking to its spot
            if (traveller == null || distanceTo(traveller) < TOO_CLOSE) { showAt = null; leaving = true; phaseTicks = 0; return; } // spooked off or lost
            getLookControl().setLookAt(traveller, 20, 30);
            // 2.25 is 1.5 blocks squared. After 500 ticks it gives up and watches from where it
            // stands. Resetting phaseTicks makes the stay count from here.
            if (position().distanceToSqr(showAt) < 2.25 || phaseTicks > 500) { showAt = null; phaseTicks = 0; } // arrived, or gave up
            else if (getNavigation().isDone() || phaseTicks % 40 == 1) getNavigation().moveTo(showAt.x, showAt.y, showAt.z, 0.8);
            return;
        }

        if (!leaving) {
            // Stand still and watch.
            getNavigation().stop();
            if (traveller != null) {
                getLookControl().setLookAt(traveller, 20, 30);
                // 120 ticks is six seconds.
                if (!named && (phaseTicks > 120 || Sight.seenBy(traveller, getBoundingBox()))) { // once seen, or after six seconds
                    named = true;
                    traveller.displayClientMessage(Component.translatable("lantea.spirits.wolf.1"), true);
                }
            }
            if (traveller == null || phaseTicks >= stay || distanceTo(traveller) < TOO_CLOSE) {
                leaving = true;
                phaseTicks = 0;
            }
            return;
        }

        // A null result leaves away null, so the search retries next tick.
        if (away == null || (getNavigation().isDone() && phaseTicks % 40 == 0)) {
            away = awayFrom(level, traveller);
            if (away != null) getNavigation().moveTo(away.getX() + 0.5, away.getY(), away.getZ() + 0.5, 1.0);
        }
        // Same rule as the raven: 20 unseen ticks, or any unseen tick past LONGEST.
        unseen = Sight.seen(level, this) && level.getNearestPlayer(this, 48) != null ? 0 : unseen + 1;
        if (unseen >= UNSEEN_FOR || (tickCount > LONGEST && unseen > 0)) discard();
    }

    private @Nullable BlockPos awayFrom(ServerLevel level, @Nullable ServerPlayer traveller) {
        // With no traveller, flee from a random nearby point instead.
        Vec3 from = traveller == null
                ? position().add(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5)
                : traveller.position();
        Vec3 flat = position().subtract(from).multiply(1, 0, 1);
        flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.normalize();
        for (int i = 0; i < 32; i++) {
            boolean anyWay = i >= 16;
            // First 16 tries stay within ±81° of away, 20 to 33 blocks out. The last 16 try any
            // direction, 14 to 27 blocks out.
            Vec3 way = flat.yRot((float) ((random.nextDouble() - 0.5) * Math.PI * (anyWay ? 2.0 : 0.9)));
            Vec3 there = position().add(way.scale((anyWay ? 14 : 20) + random.nextInt(14)));
            int x = (int) Math.floor(there.x), z = (int) Math.floor(there.z);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The surface must lie within 10 blocks of its height, or 18 in the wide search.
            if (Math.abs(y - getY()) < (anyWay ? 18 : 10)) return new BlockPos(x, y, z);
        }
        return null; // no reachable spot found
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** Only damage that bypasses invulnerability hurts it. A strike by a non-spectator player shows
     *  the hit and sends it off, at most once every ten ticks. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        if (level() instanceof ServerLevel level && source.getEntity() instanceof ServerPlayer striker
                && !striker.isSpectator() && tickCount - struckAt >= 10) {
            struckAt = tickCount;
            level.broadcastDamageEvent(this, source);
            playHurtSound(source);
            showAt = null;
            leaving = true;
            phaseTicks = 0;
            Spirits.wolfStruck(striker);
        }
        // Always false, so only bypassing damage ever lands.
        return false;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // Cannot be fed or bred.
        return false;
    }

    @Override
    public boolean canMate(Animal other) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity other) { }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }
}
