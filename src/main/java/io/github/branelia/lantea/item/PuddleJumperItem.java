/*
 * Turns a use on a block into a new Puddle Jumper entity, created only on the server and placed
 * relative to the clicked face. The jumper takes the placing player's yaw and is set five blocks
 * along that heading from the bottom centre of the block next to the clicked face. The item is
 * used up unless the player is in creative.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.registry.LanteaEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/** Places a Puddle Jumper ahead of the player, facing the way the player faces */
public class PuddleJumperItem extends Item {

    public PuddleJumperItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();
        // Both branches give the block touching the clicked face, since the neighbour in the UP
        // direction is the block above.
        BlockPos at = context.getClickedFace() == Direction.UP
                ? clicked.above()
                : clicked.relative(context.getClickedFace());

        if (level instanceof ServerLevel serverLevel) {
            PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(serverLevel);
            // FAIL when the entity type cannot be created, in which case the item is not consumed.
            if (jumper == null) return InteractionResult.FAIL;
            // Faces the same way as whoever is placing it
            float yaw = player != null ? player.getYRot() : context.getHorizontalDirection().toYRot();
            // Set five blocks further along that direction from the clicked spot
            Vec3 middle = Vec3.atBottomCenterOf(at).add(Vec3.directionFromRotation(0, yaw).scale(5));
            jumper.moveTo(middle.x, middle.y, middle.z, yaw, 0f);
            serverLevel.addFreshEntity(jumper);
            // The placement event is raised at the block next to the face, not at the entity's
            // offset position.
            serverLevel.gameEvent(player, GameEvent.ENTITY_PLACE, at);
            if (player == null || !player.getAbilities().instabuild)
                context.getItemInHand().shrink(1);
        }
        // The client reports success without spawning anything, since only the server creates the
        // jumper.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
