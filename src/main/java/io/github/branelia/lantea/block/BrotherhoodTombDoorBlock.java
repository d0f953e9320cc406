/*
 * A stone door that slides open when a player uses it from the side opposite its facing, dropping
 * its collision and keeping only a thin edge as its outline, then closes itself once no player
 * stands in it. Using a closed door runs touch on the server, which either knocks or calls slide.
 * slide sets OPEN on the used block and on door blocks directly above and below it, and schedules
 * a tick on the used block alone. That tick keeps re-arming while a player is near, then calls
 * slide again to close.
 */
package io.github.branelia.lantea.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BrotherhoodTombDoorBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    /**
     * Delay before the first close check: 80 ticks, four seconds at the usual 20 ticks per second.
     */
    private static final int STAYS = 80;
    /**
     * Recheck delay while a player still stands in the doorway.
     */
    private static final int AGAIN = 10;

    public BrotherhoodTombDoorBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, OPEN); }

    @Override
    protected BlockState rotate(BlockState s, Rotation r) { return s.setValue(FACING, r.rotate(s.getValue(FACING))); }
    @Override
    protected BlockState mirror(BlockState s, Mirror m) { return s.rotate(m.getRotation(s.getValue(FACING))); }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext ctx) {
        if (!s.getValue(OPEN)) return Shapes.block();
        // An open door keeps a 2-pixel strip along one edge as its outline; NORTH falls to
        // default, leaving x 14 to 16, the east edge.
        return switch (s.getValue(FACING)) {
            case SOUTH -> Block.box(0, 0, 0, 2, 16, 16);
            case EAST  -> Block.box(0, 0, 14, 16, 16, 16);
            case WEST  -> Block.box(0, 0, 0, 16, 16, 2);
            default    -> Block.box(14, 0, 0, 16, 16, 16);
        };
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState s, BlockGetter g, BlockPos p, CollisionContext ctx) {
        // With no collision, players pass through an open door while its outline can still be
        // targeted.
        return s.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return touch(s, level, pos, player);
    }

    private static InteractionResult touch(BlockState s, Level level, BlockPos pos, Player player) {
        // PASS lets the click fall through, so an open door is closed only by its scheduled tick.
        if (s.getValue(OPEN)) return InteractionResult.PASS;
        if (!level.isClientSide) {
            Direction door = s.getValue(FACING);
            Vec3 toPlayer = player.position().subtract(Vec3.atBottomCenterOf(pos));
            // a player standing on the facing side cannot open the door
            if (toPlayer.x * door.getStepX() + toPlayer.z * door.getStepZ() > 0) {
                level.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 1f, 0.5f);
            } else {
                slide(level, pos, true);
            }
        }
        // Returned also after a knock, so the use counts as handled on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void slide(Level level, BlockPos pos, boolean open) {
        // Reaches only one block below and one above the used block, so parts of a taller door
        // past that stay as they are.
        for (int y = -1; y <= 1; y++) {
            BlockPos p = pos.above(y);
            BlockState bs = level.getBlockState(p);
            if (bs.getBlock() instanceof BrotherhoodTombDoorBlock) {
                level.setBlock(p, bs.setValue(OPEN, open), Block.UPDATE_ALL);
            }
        }
        level.playSound(null, pos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1f, open ? 0.5f : 0.4f);
        if (open) {
            // Only the used block gets the tick; closing clears its neighbours too.
            level.scheduleTick(pos, level.getBlockState(pos).getBlock(), STAYS);
        }
    }

    @Override
    protected void tick(BlockState s, ServerLevel level, BlockPos pos, RandomSource r) {
        if (!s.getValue(OPEN)) return;
        // The box covers the three-block column with a 0.2 margin sideways.
        AABB box = new AABB(pos).inflate(0.2, 1, 0.2);
        if (!level.getEntitiesOfClass(Player.class, box).isEmpty()) {
            level.scheduleTick(pos, this, AGAIN); // เปิดค้าง
            return;
        }
        // Closing schedules nothing, so the tick chain ends here.
        slide(level, pos, false); // ปิดอัตโนมัติ
    }
}
