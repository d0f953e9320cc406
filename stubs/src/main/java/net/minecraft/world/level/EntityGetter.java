// Part of the stand-in for the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface EntityGetter {
    /** Every entity held, in the order they were added. */
    Iterable<Entity> getAllEntities();

    List<? extends Player> players();

    /** The entities in the box that pass the filter, and the parts of multipart entities among them. */
    default List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity == except || entity.isRemoved()) continue;
            if (entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
            if (entity.isMultipartEntity() && entity.getParts() != null) {
                for (Entity part : entity.getParts()) {
                    if (part != except && part.getBoundingBox().intersects(box) && filter.test(part)) found.add(part);
                }
            }
        }
        return found;
    }

    default List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) found.add(cast);
            }
        }
        return found;
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> !e.isSpectator()); }

    /**
     * In this stub, every box is searched and spectators may collide, unlike the game, which
     * returns an empty list for boxes smaller than 1.0E-7 and keeps only non-spectators that the
     * entity canCollideWith.
     */
    default List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (Entity other : getEntities(entity, box.inflate(1.0E-7), e -> true)) {
            if (other.canBeCollidedWith() && (entity == null || !entity.isPassengerOfSameVehicle(other))) shapes.add(Shapes.create(other.getBoundingBox()));
        }
        return shapes;
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> filter) {
        Player nearest = null;
        double best = -1.0;
        for (Player player : players()) {
            if (filter != null && !filter.test(player)) continue;
            double d = player.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && (best == -1.0 || d < best)) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /** The nearest player that is not a spectator, nor in creative mode when noCreative is true. */
    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, boolean noCreative) {
        return getNearestPlayer(x, y, z, distance, noCreative ? e -> !e.isSpectator() && !((Player) e).isCreative() : e -> !e.isSpectator());
    }

    @Nullable
    default Player getNearestPlayer(Entity entity, double distance) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false); }

    default boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        for (Player player : players()) {
            // In this stub, a negative distance acts as its absolute value, because it is squared,
            // unlike the game, where a negative distance means no limit.
            if (!player.isSpectator() && player.isAlive() && player.distanceToSqr(x, y, z) < distance * distance) return true;
        }
        return false;
    }

    @Nullable
    default Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (uuid.equals(player.getUUID())) return player;
        return null;
    }
}
