package io.github.branelia.lantea.item;

import io.github.branelia.lantea.dart.WraithDart;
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

/** The wraith dart item. Using it on a block places a dart next to the clicked face, a few blocks ahead
 *  along the player's facing. */
public class WraithDartItem extends Item {

    public WraithDartItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();
        // The UP branch gives the same block as relative(UP). Every face yields the neighbour on
        // that face.
        BlockPos at = context.getClickedFace() == Direction.UP
                ? clicked.above()
                : clicked.relative(context.getClickedFace());

        if (level instanceof ServerLevel serverLevel) {
            // Creation can return null, in which case nothing is placed and the use fails.
            WraithDart dart = LanteaEntities.WRAITH_DART.get().create(serverLevel);
            if (dart == null) {
                return InteractionResult.FAIL;
            }
            // Without a player, the yaw comes from the context's horizontal direction.
            float yaw = player != null ? player.getYRot() : context.getHorizontalDirection().toYRot();
            // Bottom centre of the block, so the dart stands on the floor, moved 5.525 blocks ahead along the yaw.
            Vec3 nose = Vec3.atBottomCenterOf(at).add(Vec3.directionFromRotation(0.0F, yaw)
                    .scale(5.525));
            dart.moveTo(nose.x, nose.y, nose.z, yaw, 0.0F);
            serverLevel.addFreshEntity(dart);
            serverLevel.gameEvent(player, GameEvent.ENTITY_PLACE, at);
            // The item is used up when there is no player too. Only creative players keep it.
            if (player == null || !player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        // Reports success on the client even though nothing is placed there.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
