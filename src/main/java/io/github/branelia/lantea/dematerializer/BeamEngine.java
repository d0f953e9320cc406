package io.github.branelia.lantea.dematerializer;

import io.github.branelia.lantea.core.dematerializer.Beam;
import io.github.branelia.lantea.core.dematerializer.BeamCone;
import io.github.branelia.lantea.core.dematerializer.BeamLight;
import io.github.branelia.lantea.core.dematerializer.Mode;
import io.github.branelia.lantea.core.dematerializer.PatternBuffer;
import io.github.branelia.lantea.core.dematerializer.Take;
import io.github.branelia.lantea.core.dematerializer.WraithSignature;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.jumper.JumperCarry;
import io.github.branelia.lantea.server.people.Census;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * The beam behaviour: charging and lighting, measuring how far the cone reaches, taking entities into the pattern buffer and giving
 * them back, and saving the buffer. It knows nothing about any block; its owner answers through {@link Host}.
 */
public final class BeamEngine {
    static final String KEY_VERSION = "BufferVersion";
    static final String KEY_PATTERNS = "Patterns";
    static final String KEY_CIPHER = "Cipher";
    private static final String KEY_SELECTED = "Selected";
    private static final int CHECK_EVERY = 20;

    /** Everything the beam needs to know about the thing carrying it. */
    public interface Host {
        /** The level the beam works in. */
        ServerLevel level();

        /** The block the beam is cast from; cone offsets are measured from here. */
        BlockPos origin();

        /** The direction the cone is cast in. */
        BeamCone.Face face();

        /** Ticks between two measurements while the beam is lit. */
        default int measureEvery() { return 5; }

        /** The point the cone is measured from. */
        default Vec3 corner() { return Vec3.atLowerCornerOf(origin()); }

        /** The centre of the block face the cone leaves from. */
        default Vec3 lens() {
            final BeamCone.Face face = face();
            return corner().add(0.5 + 0.5 * face.dx, 0.5 + 0.5 * face.dy, 0.5 + 0.5 * face.dz);
        }

        /** Whether players can be taken by this beam. */
        default boolean takesPlayers() { return DematerializerConfig.playersInBeam(); }

        /** Whether the cone passes through this block instead of stopping at it. */
        default boolean passesThrough(BlockState state) { return false; }

        /** Whether this beam belongs to a dart. */
        default boolean isDart() { return false; }

        /** Whether this entity must be left alone by the beam. */
        default boolean spares(Entity entity) { return false; }

        /** Called once per entity taken, with its bounds at the moment of taking. */
        default void took(Entity entity, AABB box) { }

        /** Called once per entity given back. */
        default void gave(Stored stored) { }

        /** Called when the visible state changed. */
        void changed();
    }

    private final PatternBuffer<Stored> buffer = new PatternBuffer<>();
    private final Beam beam = new Beam();
    private final BeamLight light = new BeamLight();
    private int litTicks;
    /**
     * Half of Long.MIN_VALUE keeps now minus drivenAt from overflowing, so a beam that was never
     * driven is unpowered. The full minimum would wrap to a negative number and pass the check.
     */
    private long drivenAt = Long.MIN_VALUE / 2;
    private Mode mode = Mode.DEMATERIALIZE;
    private int working;
    private BeamCone.Reach reach = BeamCone.Reach.open();
    /** Where the previous lit tick's cone stood, and how far it reached, for sweeping up entities the cone moved across. */
    private Vec3 sweptFrom;
    private BeamCone.Reach sweptReach;
    /** Beyond this distance from the previous tick's corner, the previous position is not swept. */
    private static final double FAR_SWEEP = 8.0;
    /** Key for the signatures; zero until first needed. */
    private long cipher;

    public PatternBuffer<Stored> buffer() { return buffer; }

    /** The signature for a held thing. */
    public String signature(final Stored stored, final ServerLevel level) {
        return signatureOf(stored.id(), level);
    }

    /** The signature for one UUID, creating the key on first use. */
    public String signatureOf(final UUID id, final ServerLevel level) {
        if (cipher == 0L) cipher = WraithSignature.newKey(level.getRandom().nextLong());
        return WraithSignature.of(cipher, id);
    }

    /** Sets the mode and marks the beam as driven at this game time. */
    public void drive(final Mode mode, final long gameTime) {
        this.mode = mode;
        this.drivenAt = gameTime;
    }

    /** Sets the mode without driving the beam. */
    public void mode(final Mode mode) {
        this.mode = mode;
    }

    public Mode mode() { return mode; }

    public Beam.State state() { return beam.state(); }

    public BeamCone.Reach reach() { return reach; }

    public int count() { return buffer.size(); }

    public boolean giving() { return mode == Mode.REMATERIALIZE; }

    /** Sets the selected flag of the buffer entry at this index. */
    public void select(final int index, final boolean selected) {
        buffer.select(index, selected);
    }

    /** Whether the beam is working while nothing could be given back on this face at its current reach. */
    public boolean landsNowhere(final BeamCone.Face face) {
        return beam.working() && !BeamCone.givesBack(face, reach);
    }

    public void tick(final Host host) {
        final ServerLevel level = host.level();
        final long now = level.getGameTime();
        final Beam.State before = beam.state();
        final int countBefore = buffer.size();
        final Mode modeBefore = mode;
        final BeamCone.Reach reachBefore = reach;
        // The beam is powered only while it was driven within the last tick.
        beam.tick(now - drivenAt <= 1L);
        final boolean wasLit = light.lit();
        light.tick(this.beam.state() == Beam.State.CHARGING || this.beam.state() == Beam.State.ON, now, reach.farthest());
        // The cone is measured on the tick it lights and then every measureEvery lit ticks. The
        // max of 1 keeps a zero or negative setting from dividing by zero.
        if (light.lit() && (!wasLit || litTicks % Math.max(1, host.measureEvery()) == 0)) reach = measure(level, host);
        if (light.lit()) {
            litTicks++;
            // Taking happens only in dematerialize mode, and only once the cone stands on
            // something and the light has joined at its middle.
            if (mode == Mode.DEMATERIALIZE && reach.grounded() && light.joins(reach.middle(), now)) take(host, now);
            // Remember this tick's position and reach for the next tick's sweep.
            final Vec3 corner = host.corner();
            sweptFrom = corner;
            sweptReach = reach;
        } else {
            litTicks = 0;
            // Clearing this means the first lit tick after a dark spell sweeps nothing behind it.
            sweptFrom = null;
        }
        if (beam.working()) {
            // working counts unbroken working ticks and is what giveDue paces giving by.
            working++;
            if (mode == Mode.REMATERIALIZE) give(host, now);
        } else {
            working = 0;
        }
        // This uses game time rather than this engine's own ticks, so the check runs on every
        // twentieth game tick whenever this engine ticks then.
        if (now % CHECK_EVERY == 0L) {
            dropEnded(level.getServer());
        }
        // The host is told only when state, count, mode or reach differ from the start of this
        // tick.
        if (beam.state() != before || buffer.size() != countBefore || mode != modeBefore || !reach.equals(reachBefore)) {
            host.changed();
        }
    }

    /** Measures how far the cone reaches; solid blocks stop it and unloaded positions count as blocking. */
    static BeamCone.Reach measure(final ServerLevel level, final Host host) {
        final BlockPos origin = host.origin();
        final BeamCone.Face face = host.face();
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        return BeamCone.measure(face, (x, y, z) -> {
            at.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
            // Unloaded positions stop the cone at the edge of the loaded area.
            if (!level.isLoaded(at)) return true;
            final BlockState state = level.getBlockState(at);
            // Blocks with no collision shape never stop the cone. Other blocks stop it unless the
            // host lets them through.
            return !state.getCollisionShape(level, at).isEmpty() && !host.passesThrough(state);
        });
    }

    /** Drops every held player who is no longer held. Returns whether anything was dropped. */
    public boolean dropEnded(final MinecraftServer server) {
        // Only player entries are removed here; stored things are never dropped by this check.
        return !buffer.remove(p -> p.data().isPlayer() && !HeldPlayers.isHeld(server, p.data().player())).isEmpty();
    }

    /** Sorts an entity into the kinds the beam tells apart. */
    private static Take.Kind kindOf(final Entity entity) {
        if (entity instanceof Player) return Take.Kind.PLAYER;
        // Bosses are recognised by tag and also by class, so the dragon and the wither count as
        // bosses even without the tag.
        if (entity.getType().is(Tags.EntityTypes.BOSSES) || entity instanceof EnderDragon
                || entity instanceof WitherBoss) return Take.Kind.BOSS;
        if (entity instanceof ItemEntity) return Take.Kind.ITEM;
        // Armor stands are living entities but are sorted as OTHER.
        return entity instanceof LivingEntity && !(entity instanceof ArmorStand) ? Take.Kind.CREATURE : Take.Kind.OTHER;
    }

    private void take(final Host host, final long now) {
        final ServerLevel level = host.level();
        final BeamCone.Face face = host.face();
        final Vec3 corner = host.corner();
        // The area the cone moved across since the last tick is swept as well, unless it jumped too far.
        final Vec3 back = sweptFrom == null || sweptFrom.distanceToSqr(corner) > FAR_SWEEP * FAR_SWEEP
                ? Vec3.ZERO : sweptFrom.subtract(corner);
        final BeamCone.Reach then = sweptReach == null ? reach : sweptReach;
        final double far = reach.farthest();
        // This is only a coarse search box: the unit cube at the corner is stretched along the
        // face by the reach, grown 2.5 each way, then stretched back over the swept area. The
        // exact tests come further down.
        final AABB box = AABB.unitCubeFromLowerCorner(corner)
                .expandTowards(face.dx * far, face.dy * far, face.dz * far)
                .inflate(2.5)
                .expandTowards(back);
        final boolean players = host.takesPlayers();
        for (final Entity entity : level.getEntities((Entity) null, box, e -> e.isAlive() && !e.isSpectator())) {
            // Once the buffer is full, every remaining entity is left in place.
            if (!buffer.hasRoom()) break;
            // This is checked again because an earlier takeIn in this loop may have discarded this
            // entity as a passenger.
            if (!entity.isAlive() || host.spares(entity)) continue;
            if (entity instanceof final TownsfolkEntity person && person.untakeable()) continue;
            final Take.Kind kind = kindOf(entity);
            if (!Take.takes(kind, players)) continue;
            // Non-players that are riding are skipped here; they go in with their vehicle's saved
            // data instead.
            if (kind != Take.Kind.PLAYER && entity.isPassenger()) continue;
            if (HeldPlayers.hidden(entity)) continue;
            // Riding in a jumper's cabin.
            if (JumperCarry.cabinOf(entity) != null) continue;
            final Vec3 center = entity.getBoundingBox().getCenter();
            final double offX = center.x - corner.x;
            final double offY = center.y - corner.y;
            final double offZ = center.z - corner.z;
            if (!light.reaches(BeamCone.along(face, offX, offY, offZ), now)) continue;
            if (!BeamCone.sweeps(face, reach, then, offX, offY, offZ, back.x, back.y, back.z)) continue;
            takeIn(host, entity, kind);
        }
    }

    private void takeIn(final Host host, final Entity entity, final Take.Kind kind) {
        // Remember the bounds before anything moves.
        final AABB box = entity.getBoundingBox();
        if (kind == Take.Kind.PLAYER) {
            final ServerPlayer player = (ServerPlayer) entity;
            // The player is dismounted before the buffer is asked, so a refused player stays
            // dismounted.
            player.stopRiding();
            if (!buffer.add(Stored.player(player), true)) return;
            HeldPlayers.hold(player, host.isDart());
        } else {
            // Players riding the entity get off before it is saved, so they are not carried along with it.
            entity.getSelfAndPassengers().filter(rider -> rider instanceof Player).toList().forEach(Entity::stopRiding);
            // An entity that cannot be saved stays where it is.
            final CompoundTag tag = new CompoundTag();
            // When the entity cannot be saved, nothing is stored and nothing is discarded.
            if (!entity.saveAsPassenger(tag)) return;
            if (!buffer.add(Stored.thing(entity.getDisplayName().getString(), tag), false)) return;
            // The entity and its passengers are discarded only after the buffer has accepted them;
            // the passengers are already in the saved tag.
            entity.getSelfAndPassengers().toList().forEach(Entity::discard);
        }
        // The bounds passed on are the ones taken before anyone was dismounted.
        host.took(entity, box);
    }

    private void give(final Host host, final long now) {
        final ServerLevel level = host.level();
        final BeamCone.Face face = host.face();
        final BlockPos origin = host.origin();
        if (!PatternBuffer.giveDue(working) || !BeamCone.givesBack(face, reach)) return;
        // A landing on top does not wait for the light; every other landing waits until it has
        // joined at the middle.
        if (!BeamCone.landsOnTop(face, reach) && !light.joins(reach.middle(), now)) return;
        final MinecraftServer server = level.getServer();
        // Players who are no longer held are dropped first so they cannot be picked for giving
        // back.
        dropEnded(server);
        // Stored things can always be picked; players are picked only once they are ready.
        final PatternBuffer.Pattern<Stored> pattern = buffer.giveNext(stored -> !stored.isPlayer() || HeldPlayers.ready(server, stored.player()));
        if (pattern == null) return;
        final Vec3 at;
        if (BeamCone.landsOnTop(face, reach)) {
            final double[] top = BeamCone.top();
            at = new Vec3(origin.getX() + top[0], origin.getY() + top[1], origin.getZ() + top[2]);
        } else {
            // The spot is placed from a random fraction and a random angle between 0 and 2π
            // radians.
            final double[] spot = BeamCone.spot(face, reach, level.random.nextDouble(), level.random.nextDouble() * Math.PI * 2.0);
            double x = origin.getX() + spot[0];
            double y = origin.getY() + spot[1];
            double z = origin.getZ() + spot[2];
            // A DOWN face keeps the spot as measured.
            if (face.dy == 0) {
                // Sideways faces: pull the spot back toward the block.
                x -= 0.6 * face.dx;
                z -= 0.6 * face.dz;
            } else if (face == BeamCone.Face.UP) {
                y -= 2.0;
            }
            at = new Vec3(x, y, z);
        }
        putOut(level, pattern.data(), at);
        host.gave(pattern.data());
    }

    /** Puts a held thing back into the world at a spot: players are released, other things are loaded and spawned. */
    private static void putOut(final ServerLevel level, final Stored stored, final Vec3 at) {
        if (stored.isPlayer()) {
            final ServerPlayer player = level.getServer().getPlayerList().getPlayer(stored.player());
            if (player != null) HeldPlayers.release(player, level, at);
            return;
        }
        // Loading is recursive, so passengers come back too, and each of them is moved to the
        // spot.
        final Entity entity = EntityType.loadEntityRecursive(stored.entity(), level, e -> {
            e.moveTo(at.x, at.y, at.z, e.getYRot(), e.getXRot());
            return e;
        });
        if (entity == null) return;
        // If the saved ids clash with entities already present, retry with fresh ones.
        if (!level.tryAddFreshEntityWithPassengers(entity)) {
            // The whole stack is given fresh ids, and the second attempt's result is not checked.
            entity.getSelfAndPassengers().forEach(e -> e.setUUID(UUID.randomUUID()));
            level.tryAddFreshEntityWithPassengers(entity);
        }
    }

    /** Empties the buffer for good: held players are lost and stored things are reported to the census. */
    public void lose(final ServerLevel level, final Vec3 at) {
        // Entries holding neither a player nor an entity are drained without any report.
        for (final PatternBuffer.Pattern<Stored> pattern : buffer.drain()) {
            if (pattern.data().isPlayer()) HeldPlayers.lose(level.getServer(), pattern.data().player());
            else if (pattern.data().entity() != null) Census.taken(level.getServer(), pattern.data().entity());
        }
        // The particles are sent even when the buffer was already empty.
        level.sendParticles(ParticleTypes.SOUL, at.x, at.y, at.z, 12, 0.3, 0.3, 0.3, 0.02);
    }

    /** Empties the buffer because its contents are carried away: held players are marked as carried away. */
    public void carryOff(final ServerLevel level) {
        for (final PatternBuffer.Pattern<Stored> pattern : buffer.drain()) {
            if (pattern.data().isPlayer()) HeldPlayers.carriedAway(level.getServer(), pattern.data().player());
            else if (pattern.data().entity() != null) Census.taken(level.getServer(), pattern.data().entity());
        }
    }

    /** Empties the buffer into another host, moving held players along with it. */
    public void handOver(final MinecraftServer server, final boolean intoDart) {
        // A new key is made when signatures are next needed.
        cipher = 0L;
        // Only held players are told about the move; other entries simply leave this buffer.
        for (final PatternBuffer.Pattern<Stored> pattern : buffer.drain()) {
            if (pattern.data().isPlayer()) HeldPlayers.moved(server, pattern.data().player(), intoDart);
        }
    }

    /** Marks held players as moved into this host. */
    public void handedIn(final MinecraftServer server, final boolean inDart) {
        // The buffer is not emptied here; held players are only marked as moved.
        for (final PatternBuffer.Pattern<Stored> pattern : buffer.patterns()) {
            if (pattern.data().isPlayer()) HeldPlayers.moved(server, pattern.data().player(), inDart);
        }
    }

    /** Loses every player held in saved buffer data. */
    static void lose(final MinecraftServer server, final CompoundTag data) {
        // 10 is the NBT compound tag type, so entries of any other type are not read.
        final ListTag list = data.getList(KEY_PATTERNS, 10);
        for (int i = 0; i < list.size(); i++) {
            final Stored stored = Stored.load(list.getCompound(i));
            if (stored != null && stored.isPlayer()) HeldPlayers.lose(server, stored.player());
        }
    }

    /** How many patterns the saved buffer data holds. */
    static int carried(final CompoundTag data) {
        return data.getList(KEY_PATTERNS, 10).size();
    }

    public void load(final CompoundTag tag) {
        // The key is read even when no patterns are saved, and a missing key reads as zero.
        cipher = tag.getLong(KEY_CIPHER);
        // Without a patterns list, the current buffer is left as it is.
        if (!tag.contains(KEY_PATTERNS)) return;
        buffer.drain();
        // A missing version reads as zero, and stillHeld uses it to decide which entries survive
        // loading.
        final int version = tag.getInt(KEY_VERSION);
        final ListTag list = tag.getList(KEY_PATTERNS, 10);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag one = list.getCompound(i);
            final Stored stored = Stored.load(one);
            if (stored == null || !PatternBuffer.stillHeld(version, stored.isPlayer())) continue;
            // An entry saved without a selected flag loads as selected.
            buffer.restore(stored, stored.isPlayer(), !one.contains(KEY_SELECTED) || one.getBoolean(KEY_SELECTED));
        }
    }

    public void save(final CompoundTag tag) {
        tag.putInt(KEY_VERSION, 2);
        // A zero key is not written, and it loads back as zero, which means no key yet.
        if (cipher != 0L) tag.putLong(KEY_CIPHER, cipher);
        final ListTag list = new ListTag();
        for (final PatternBuffer.Pattern<Stored> pattern : buffer.patterns()) {
            final CompoundTag one = pattern.data().save();
            one.putBoolean(KEY_SELECTED, pattern.selected());
            list.add(one);
        }
        tag.put(KEY_PATTERNS, list);
    }

    /** The buffer's entries for display, after dropping players who are no longer held. */
    public List<DematerializerNetwork.Entry> entries(final MinecraftServer server) {
        // With no server, nothing is dropped and nobody is shown as away.
        if (server != null) dropEnded(server);
        final List<DematerializerNetwork.Entry> out = new ArrayList<>();
        for (final PatternBuffer.Pattern<Stored> p : buffer.patterns()) {
            // A held player who is not online is shown as away.
            final boolean away = p.data().isPlayer() && server != null && server.getPlayerList().getPlayer(p.data().player()) == null;
            out.add(new DematerializerNetwork.Entry(p.data().name(), p.data().isPlayer(), p.selected(), away));
        }
        return out;
    }
}
