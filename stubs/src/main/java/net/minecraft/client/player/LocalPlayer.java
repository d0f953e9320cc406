// Part of the stand-in for the game.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client's own player: the keys move it, and it tells the server its moves and those of the vehicle it drives. */
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;
    public Input input;
    private double xLast, yLast, zLast;
    private float yRotLast, xRotLast;
    private boolean wasShiftKeyDown;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** The sneak key as the input has it this tick. */
    @Override
    public boolean isShiftKeyDown() {
        return input != null && input.shiftKeyDown;
    }

    public void updateInput() {
        input.tick(isShiftKeyDown(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
    }

    /** A message the client gives its player shows at once: over the hotbar in the action bar when overlay, else in the chat. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        connection.handleSystemChat(message, overlay);
    }

    /** Closes the open menu's screen and tells the server so. */
    @Override
    public void closeContainer() {
        int id = containerMenu.containerId;
        connection.send((Packet<ServerGamePacketListener>) server -> server.handleContainerClose(id));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    /** Asks the server to bring the dead player back. */
    public void respawn() {
        connection.send(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }

    /**
     * The keys held walk the player, and the jump key held jumps him from the ground as in the game (straight up at its
     * jump power, 0.42, at most once in ten ticks while held).
     */
    @Override
    public void aiStep() {
        xxa = input.leftImpulse * 0.98F;
        zza = input.forwardImpulse * 0.98F;
        jumping = input.jumping;
        if (!jumping) {
            noJumpDelay = 0;
        } else if (onGround() && !isPassenger() && noJumpDelay == 0) {
            Vec3 motion = getDeltaMovement();
            setDeltaMovement(motion.x, Math.max(0.42, motion.y), motion.z);
            hasImpulse = true;
            noJumpDelay = 10;
        }
        super.aiStep();
    }

    /**
     * Off a vehicle he moves as the game moves a player: the keys push him by his speed on the ground (by 0.02 in the
     * air), the ground's friction and the air's drag slow him, and gravity pulls him down by 0.08 a tick.
     */
    @Override
    public void travel(Vec3 input) {
        if (isPassenger()) {
            super.travel(input);
            return;
        }
        BlockPos below = BlockPos.containing(getX(), getBoundingBox().minY - 0.5000001, getZ());
        float friction = level().getBlockState(below).getBlock().getFriction();
        float speed = onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F;
        double length = input.lengthSqr();
        if (length > 1.0E-7) {
            Vec3 in = (length > 1.0 ? input.normalize() : input).scale(speed);
            double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
            addDeltaMovement(new Vec3(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin));
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        double drag = onGround() ? friction * 0.91F : 0.91F;
        double fall = isNoGravity() ? 0.0 : getAttributeValue(Attributes.GRAVITY);
        setDeltaMovement(motion.x * drag, (motion.y - fall) * 0.98, motion.z * drag);
    }

    /**
     * Nothing while the chunk he stands in is not on his client yet. After the tick the server hears of it: the sneak
     * key when it went down or up; while riding, the turn and the move of the vehicle this client drives; else the move.
     */
    @Override
    public void tick() {
        if (!level().hasChunkAt(getBlockX(), getBlockZ())) return;
        super.tick();
        boolean shiftKeyDown = isShiftKeyDown();
        if (shiftKeyDown != wasShiftKeyDown) {
            connection.send((Packet<ServerGamePacketListener>) server -> server.handlePlayerCommand(shiftKeyDown));
            wasShiftKeyDown = shiftKeyDown;
        }
        if (isPassenger()) {
            connection.send(new ServerboundMovePlayerPacket.Rot(getYRot(), getXRot(), onGround()));
            Entity vehicle = getRootVehicle();
            if (vehicle != this && vehicle.isControlledByLocalInstance()) connection.send(new ServerboundMoveVehiclePacket(vehicle));
        } else {
            sendPosition();
        }
    }

    /** Tells the server where the player stands and how it looks, when that changed since it was last told. */
    public void sendPosition() {
        boolean moved = getX() != xLast || getY() != yLast || getZ() != zLast;
        boolean turned = getYRot() != yRotLast || getXRot() != xRotLast;
        if (moved && turned) connection.send(new ServerboundMovePlayerPacket.PosRot(getX(), getY(), getZ(), getYRot(), getXRot(), onGround()));
        else if (moved) connection.send(new ServerboundMovePlayerPacket.Pos(getX(), getY(), getZ(), onGround()));
        else if (turned) connection.send(new ServerboundMovePlayerPacket.Rot(getYRot(), getXRot(), onGround()));
        xLast = getX();
        yLast = getY();
        zLast = getZ();
        yRotLast = getYRot();
        xRotLast = getXRot();
    }
}
