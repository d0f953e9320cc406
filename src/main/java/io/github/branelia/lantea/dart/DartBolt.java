package io.github.branelia.lantea.dart;

import io.github.branelia.lantea.core.dart.DartGun;
import io.github.branelia.lantea.jumper.PuddleJumper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The dart gun's bolt.
 *
 * <p>It flies straight by its motion each tick. On the server it strikes the first entity or block on its
 * way, with splash damage, knockback, broken blocks and fires around the impact. The shooter's own client
 * copy ({@link #firedHere}) is discarded on landing; other clients' copies stay where they landed until
 * the server removes them.
 */
public class DartBolt extends Entity implements IEntityWithComplexSpawn {

    /**
     * This damage type must exist in the registry; otherwise getHolderOrThrow throws at the first
     * impact.
     */
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "dart_bolt")));

    /** Impact sound. */
    public static final SoundEvent HIT =
            SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("lantea", "dart_bolt_hit"));

    /** Look variant (0..7), picked at shot time. */
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(DartBolt.class, EntityDataSerializers.INT);

    /** The dart that fired it, sent with the spawn data. */
    private int dartId = -1;

    /** Who made the shot, credited for the damage. */
    private int shooterId = -1;

    /** Ticks in the world, for expiry. */
    private int age;

    /** True for the shooter's client copy, which is discarded on landing instead of idling. */
    private boolean ownHere;

    /** The impact already happened on this client and the bolt stays where it landed. */
    private boolean spent;

    /** Extra margin around entities when looking for a hit. */
    public static final float REACH_ROUND = 0.3F;

    public DartBolt(EntityType<? extends DartBolt> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true); // the shot goes straight.
    }

    /**
     * Sets up a shot from {@code from}, moving by {@code way} each tick. The shooter may be null.
     */
    public void shoot(WraithDart dart, @Nullable Entity shooter, Vec3 from, Vec3 way) {
        dartId = dart.getId();
        shooterId = shooter == null ? -1 : shooter.getId();
        moveTo(from);
        setDeltaMovement(way);
        // The look variant is picked once on the server and reaches clients through synced data.
        entityData.set(LOOK, random.nextInt(DartGun.LOOKS));
    }

    /**
     * Marks the shooter's own client copy, drawn from {@code drawnFrom} on its first frame;
     * it is discarded on landing.
     */
    public void firedHere(Vec3 drawnFrom) {
        ownHere = true;
        // Setting the previous position makes the first rendered frame run from drawnFrom rather
        // than starting at the bolt's position.
        xo = drawnFrom.x;
        yo = drawnFrom.y;
        zo = drawnFrom.z;
    }

    /** The look variant (0..7) picked at shot time, for the texture. */
    public int look() {
        return entityData.get(LOOK);
    }

    /** Whether the impact already happened on this client; the bolt then stays where it landed. */
    public boolean spent() {
        return spent;
    }

    @Override
    public void tick() {
        super.tick();
        age++;
        if (spent) return; // stays where it landed

        Vec3 from = position();
        Vec3 way = getDeltaMovement();
        Vec3 to = from.add(way);

        // the server and the shooter's own copy expire; other client copies wait for the server's removal
        if (age > DartGun.lifeTicks() && (!level().isClientSide || ownHere)) {
            discard();
            return;
        }

        // the first block on the way, then the nearest strikable entity before it
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        // Cutting the search at the block hit ignores entities behind the block. The box grows by
        // one block so entities whose margin only grazes the path still get tested.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level(), this, from, end,
                getBoundingBox().expandTowards(way).inflate(1.0D), this::mayStrike, REACH_ROUND);
        // This is worked out before the side split because non-shooter clients rest the bolt on
        // this point.
        Vec3 met = hit == null ? null : met(hit.getEntity(), from, end);

        if (hit == null && block.getType() == HitResult.Type.MISS) {
            setPos(to);
            return;
        }
        if (!level().isClientSide) {
            if (hit != null)
                strike(whole(hit.getEntity()), met);
            else
                strikeBlock(block); // no entity, so the block ended it
            discard();
        } else if (ownHere) {
            discard(); // the shooter's copy just vanishes
        } else {
            // other clients stop where it met the entity or block
            setPos(met != null ? met : end);
            spent = true; // stays until the server removes it
        }
    }

    /* ---- sync ---- */

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        Vec3 way = getDeltaMovement(); // position and motion are sent in full
        buffer.writeDouble(getX());
        buffer.writeDouble(getY());
        buffer.writeDouble(getZ());
        buffer.writeDouble(way.x);
        buffer.writeDouble(way.y);
        buffer.writeDouble(way.z);
        buffer.writeVarInt(dartId);
        buffer.writeVarInt(shooterId);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buffer) {
        moveTo(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        setDeltaMovement(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        dartId = buffer.readVarInt();
        shooterId = buffer.readVarInt();
    }

    /**
     * Both interpolation hooks are ignored, so a client copy moves only by its spawn motion and
     * never snaps to server positions.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // the position comes only from the bolt's own ticking
    }

    @Override
    public void lerpMotion(double x, double y, double z) {
        // motion is fixed from the spawn data
    }

    /** Never sent to the shooter, whose client has its own copy. */
    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        // The shooter is left out because its client already runs its own copy made with
        // firedHere.
        return super.broadcastToPlayer(player) && player.getId() != shooterId;
    }

    /* Collision ------------------------------------------------------------------------------- */

    /** The whole entity behind a multipart entity's part. */
    private static Entity whole(Entity entity) {
        return entity instanceof PartEntity<?> part ? part.getParent() : entity;
    }

    private boolean mayStrike(Entity entity) {
        Entity whole = whole(entity);
        // Parts are mapped to the whole entity, so hitting a part of the firing dart or the
        // shooter is excluded too.
        if (!whole.isAlive() || whole.isSpectator() || whole.getId() == dartId || whole.getId() == shooterId) return false;
        Entity vehicle = whole.getVehicle();
        if (vehicle != null && vehicle.getId() == dartId) return false; // riding the dart that fired
        return whole instanceof LivingEntity || whole instanceof PuddleJumper || whole instanceof WraithDart;
    }

    public static Vec3 met(Entity entity, Vec3 from, Vec3 end) {
        // 0.30000001192092896 is REACH_ROUND (0.3F) widened to double, so the contact point lies
        // on the same inflated box the hit search used. A start inside that box counts as the
        // contact point, and a missed clip falls back to end.
        AABB box = entity.getBoundingBox().inflate(0.30000001192092896D);
        return box.contains(from) ? from : box.clip(from, end).orElse(end);
    }

    /* ---- impact ---- */

    /**
     * Damages the struck entity, then blasts around the impact point.
     */
    private void strike(Entity target, Vec3 at) {
        // A rider hit directly passes the strike to its vehicle. The rider is then also spared by
        // the blast's vehicle check.
        if (target.getVehicle() instanceof PuddleJumper || target.getVehicle() instanceof WraithDart)
            target = target.getVehicle(); // hit the vehicle instead of its rider

        Entity shooter = shooterId < 0 ? null : level().getEntity(shooterId);
        DamageSource source = new DamageSource(
                level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE),
                this, shooter); // shooter is null if it is gone

        if (target instanceof PuddleJumper jumper) {
            jumper.boltHit(getDeltaMovement(), at);
        } else if (target instanceof WraithDart dart) {
            dart.boltHit(getDeltaMovement(), at);
            // A dart takes both its own hit reaction and 12 damage, while a jumper gets only its
            // reaction.
            dart.hurt(source, DartGun.DAMAGE);
        } else if (target instanceof LivingEntity living && living.hurt(source, DartGun.DAMAGE) && living.isAlive()) {
            living.addEffect(new MobEffectInstance(MobEffects.CONFUSION, DartGun.DAZED_TICKS), shooter);
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, DartGun.DAZED_TICKS, 1), shooter);
        }
        blast(at, at, target, shooter, source, null);
        if (target instanceof PuddleJumper) {
            puff(at); // a jumper only smokes
        } else {
            burst(at, null);
        }
    }

    /**
     * A block ended the shot: blast around the impact point, with line of sight taken from just off the hit face.
     */
    private void strikeBlock(BlockHitResult hit) {
        Entity shooter = shooterId < 0 ? null : level().getEntity(shooterId);
        DamageSource source = new DamageSource(
                level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE),
                this, shooter);
        // sight is checked from just off the hit face, so the hit block itself hides nobody
        Vec3 at = hit.getLocation();
        // Example: a hit on a top face at y = 64.0 checks sight from y = 64.2.
        Vec3 off = at.add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.2));

        blast(at, off, null, shooter, source, hit);
        burst(at, level().getBlockState(hit.getBlockPos()));
    }

    /**
     * Living entities around the impact in sight of {@code seenFrom} take splash damage scaled by distance
     * and are pushed away, less so by their knockback resistance. Then the blocks around give way.
     */
    private void blast(Vec3 at, Vec3 seenFrom, @Nullable Entity struck, @Nullable Entity shooter,
                       DamageSource source, @Nullable BlockHitResult face) {
        if (!(level() instanceof ServerLevel server)) return;
        for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(DartGun.BLAST_RADIUS))) {
            // The directly struck entity already took the full hit, so it takes no splash as well.
            if (living == struck || living.getId() == shooterId || !living.isAlive() || living.isSpectator()) continue;
            Entity vehicle = living.getVehicle();
            // A rider of a jumper or dart is skipped, so it takes neither damage nor push.
            if (vehicle instanceof PuddleJumper || vehicle instanceof WraithDart) continue; // riders are shielded
            // The distance runs to the nearest point of the entity's box, so an entity the impact
            // point lies inside is at distance 0.
            double share = DartGun.blastShare(Math.sqrt(living.getBoundingBox().distanceToSqr(at)));
            if (share <= 0.0D || !sees(server, seenFrom, living)) continue;
            // Splash damage is 8 times the share, so a share of 0.5 deals 4.
            living.hurt(source, (float) (DartGun.BLAST_DAMAGE * share));
            // knockback resistance lessens the push
            double push = share * (1.0D - living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            if (push > 0.0D) {
                Vec3 away = new Vec3(living.getX() - at.x, 0.0D, living.getZ() - at.z);
                away = away.lengthSqr() < 1.0E-6D ? Vec3.ZERO : away.normalize(); // dead center -> no horizontal push.
                // Example: share 1 with no resistance pushes 1.1 horizontally and 0.35 up.
                living.push(away.x * DartGun.BLAST_PUSH * push, DartGun.BLAST_LIFT * push, away.z * DartGun.BLAST_PUSH * push);
                // This flags the changed velocity so it is sent to the client.
                living.hurtMarked = true;
            }
        }
        // the blocks around give way
        giveWay(server, at, shooter, face);
    }

    /** Whether the blast reaches a living entity's eyes or middle. */
    private boolean sees(ServerLevel server, Vec3 from, LivingEntity living) {
        Vec3[] points = {living.getEyePosition(), living.position().add(0.0D, living.getBbHeight() / 2.0D, 0.0D)};
        for (Vec3 to : points) {
            if (server.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .getType() == HitResult.Type.MISS)
                return true;
        }
        return false;
    }

    /** What the blast does to a block: break it with drops, or remove it without. */
    private enum Give { BREAKS, GONE }

    /**
     * How a block gives way to the blast, or null if it stands.
     * Air, blocks with block entities and unbreakable blocks always stand.
     */
    @Nullable
    private static Give giveOf(BlockState state, ServerLevel server, BlockPos pos, double far) {
        // Air, block entities and unbreakable blocks (negative destroy speed) are ruled out before
        // any tag or type check.
        if (state.isAir() || state.hasBlockEntity()
                || state.getDestroySpeed(server, pos) < 0.0F) return null;
        Block block = state.getBlock();
        if (PuddleJumper.breaksThrough(state)) return Give.BREAKS;
        if (state.is(Tags.Blocks.GLASS_BLOCKS) || state.is(Tags.Blocks.GLASS_PANES)) return Give.BREAKS;
        if (block instanceof HugeMushroomBlock || block instanceof MushroomBlock) return Give.BREAKS;
        if (state.is(BlockTags.OVERWORLD_NATURAL_LOGS))
            return far <= DartGun.WOOD_RADIUS * DartGun.WOOD_RADIUS ? Give.BREAKS : null; // logs only close to the center
        if (block instanceof CropBlock || block instanceof StemBlock || block instanceof AttachedStemBlock
                || block instanceof NetherWartBlock || block instanceof SweetBerryBushBlock)
            return null; // crops stay
        if (PuddleJumper.crushes(state, server, pos) || block instanceof BushBlock || block instanceof VineBlock
                || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.FLOWERS) || state.is(Blocks.COBWEB))
            return Give.GONE;
        return null;
    }

    /**
     * Breaks the blocks around the impact and lights up to four fires, in shuffled order, among broken leaves,
     * flammable blocks next to air and the hit face. Needs a player shooter or mob griefing.
     */
    private void giveWay(ServerLevel server, Vec3 at, @Nullable Entity shooter, @Nullable BlockHitResult face) {
        ServerPlayer player = shooter instanceof ServerPlayer p ? p : null;
        // A null or non-player shooter breaks and burns blocks only when mob griefing is on. A
        // player shooter bypasses that rule but still faces the break event and interaction
        // checks.
        if (player == null && !server.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return;
        double r = DartGun.SOFT_RADIUS;

        List<BlockPos> burning = new ArrayList<>();
        List<BlockPos> flammable = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(at.x - r, at.y - r, at.z - r),
                BlockPos.containing(at.x + r, at.y + r, at.z + r))) {
            double far = pos.getCenter().distanceToSqr(at);
            // Only block centers within 2.5 blocks of the impact count; 6.25 is 2.5 squared, which
            // trims the cube to a sphere.
            if (far > r * r) continue;
            BlockState state = server.getBlockState(pos);
            Give give = giveOf(state, server, pos, far);
            if (give == null) {
                // a standing block may still catch fire
                if (!state.isAir() && random.nextDouble() < DartGun.FLAMMABLE_FIRE) flammable.add(pos.immutable());
                continue;
            }
            BlockPos here = pos.immutable(); // pos is a mutable cursor
            // Cancelling the break event keeps the block, and no fire is then considered for it.
            if (player != null && NeoForge.EVENT_BUS.post(
                    new BlockEvent.BreakEvent(server, here, state, player)).isCanceled())
                continue;
            server.destroyBlock(here, give == Give.BREAKS, shooter);
            // state is the block as it was before destruction, so broken leaves can seed fire in
            // the spot they left.
            if (state.is(BlockTags.LEAVES) && random.nextDouble() < DartGun.LEAF_FIRE) burning.add(here);
        }
        // flammable blocks catch fire on an air side
        for (BlockPos pos : flammable) {
            // The state is read again because earlier breaks may have turned neighbors into air.
            BlockState state = server.getBlockState(pos);
            for (Direction side : Direction.values()) {
                BlockPos next = pos.relative(side);
                if (server.getBlockState(next).isAir() && state.isFlammable(server, pos, side)) {
                    burning.add(next);
                    break; // one per block at the most
                }
            }
        }
        // sometimes the hit face itself
        if (face != null && random.nextDouble() < DartGun.STRIKE_FIRE) burning.add(face.getBlockPos().relative(face.getDirection()));

        // Shuffling stops the four-fire cap from always going to leaves found first in scan order.
        // A duplicate position fails the air check once its first copy is lit.
        Collections.shuffle(burning, new Random(random.nextLong()));
        int fires = 0;
        for (BlockPos pos : burning) {
            if (fires >= DartGun.MOST_FIRES) break;
            // A player shooter can light no fire where it may not interact.
            if (player != null && !server.mayInteract(player, pos)) continue;
            if (!server.getBlockState(pos).isAir() || !BaseFireBlock.canBePlacedAt(server, pos, Direction.UP)) continue;
            server.setBlock(pos, BaseFireBlock.getState(server, pos), Block.UPDATE_ALL);
            fires++;
        }
    }

    /** Smoke instead of sparks, drawn back a little along the bolt's path, with the sound. */
    private void puff(Vec3 at) {
        if (!(level() instanceof ServerLevel server)) return;
        Vec3 way = getDeltaMovement();
        // With zero motion there is no direction to step back along, so the smoke sits at the
        // impact.
        Vec3 off = way.lengthSqr() > 1.0E-6D ? at.subtract(way.normalize().scale(0.3D)) : at;
        server.sendParticles(ParticleTypes.SMOKE, off.x, off.y, off.z, 12, 0.2D, 0.2D, 0.2D, 0.03D);
        server.sendParticles(ParticleTypes.LARGE_SMOKE, off.x, off.y, off.z, 3, 0.15D, 0.15D, 0.15D, 0.01D);
        server.playSound(null, at.x, at.y, at.z, HIT, SoundSource.NEUTRAL, 1.0F,
                0.9F + random.nextFloat() * 0.2F);
    }

    /** Sparks, smoke and block dust at the impact, with the sound. */
    private void burst(Vec3 at, @Nullable BlockState block) {
        if (!(level() instanceof ServerLevel server)) return;
        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 10, 0.15D, 0.15D, 0.15D, 0.25D);
        server.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 5, 0.15D, 0.1D, 0.15D, 0.02D);
        if (block != null && !block.isAir())
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block), at.x, at.y, at.z,
                    10, 0.2D, 0.2D, 0.2D, 0.1D);
        server.playSound(null, at.x, at.y, at.z, HIT, SoundSource.NEUTRAL, 1.0F,
                0.9F + random.nextFloat() * 0.2F);
    }

    /* ---- the entity boilerplate ---- */

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The distance is squared, so this is a 192-block render range.
        return distance < 192.0D * 192.0D;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Bolts are never saved, so both save-data methods stay empty and a bolt in an unloading
        // chunk is gone.
        return false; // bolts are never saved
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LOOK, 0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
