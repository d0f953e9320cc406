/*
 * Changes the game camera in two ways. Its fluid query answers no fog when the view is inside a
 * dry jumper cabin. After each setup it either moves the camera to the position and angles from
 * JumperChaseCamera or, for a detached view, pulls the camera out of a jumper's walls. The
 * shadowed fields are the camera's own state and are written directly.
 */
package io.github.branelia.lantea.client.mixin;

import io.github.branelia.lantea.client.jumper.JumperChaseCamera;
import io.github.branelia.lantea.jumper.JumperCollision;
import io.github.branelia.lantea.jumper.JumperShelter;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow private Vec3 position;
    @Shadow @Final private BlockPos.MutableBlockPos blockPosition;
    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow @Final private Quaternionf rotation;
    @Shadow @Final private Vector3f forwards;
    @Shadow @Final private Vector3f up;
    @Shadow @Final private Vector3f left;

    /**
     * No fluid fog for a view from inside a dry jumper cabin.
     */
    @Inject(method = "getFluidInCamera", at = @At("HEAD"), cancellable = true)
    private void lantea$dryCabinView(CallbackInfoReturnable<FogType> callback) {
        Camera camera = (Camera) (Object) this;
        Entity entity = camera.getEntity();
        // position is still null until the first setup()
        if (entity == null || position == null) {
            return;
        }
        // Reads as (first person and the entity is dry) or (the camera point itself is dry), so a
        // detached camera is judged by where it sits.
        if (!camera.isDetached() && JumperShelter.dry(entity)
                || JumperShelter.dryAt(entity.level(), position.x, position.y, position.z)) {
            callback.setReturnValue(FogType.NONE);
        }
    }

    /**
     * Places the chase camera behind the jumper, or else keeps a detached camera out of the
     * jumper's walls.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void lantea$behindTheJumper(BlockGetter level, Entity entity, boolean detach,
                                        boolean inverse, float partialTicks, CallbackInfo callback) {
        double[] out = JumperChaseCamera.place(level, entity, detach, inverse, partialTicks);
        if (out == null) {
            if (detach && entity != null) {
                // keepViewOut returns the same Vec3 when nothing is in the way; the identity check
                // skips the write in that case.
                Vec3 view = JumperCollision.keepViewOut(entity.level(), entity.getEyePosition(partialTicks), position);
                if (view != position) {
                    position = view;
                    // blockPosition must track position, since block lookups for the camera, such
                    // as the fluid check above, use it.
                    blockPosition.set(view.x, view.y, view.z);
                }
            }
            return;
        }
        // angles, rotation and direction vectors are all set from the chase camera's view
        yRot = (float) out[3];
        xRot = (float) out[4];
        // The quaternion is rebuilt from the new angles first, because the three direction vectors
        // below are rotated by it from their base axes.
        rotation.rotationYXZ((float) Math.PI - yRot * (float) (Math.PI / 180D), -xRot * (float) (Math.PI / 180D), 0F);
        forwards.set(0F, 0F, -1F).rotate(rotation);
        up.set(0F, 1F, 0F).rotate(rotation);
        left.set(-1F, 0F, 0F).rotate(rotation);

        position = new Vec3(out[0], out[1], out[2]);
        blockPosition.set(out[0], out[1], out[2]);
    }
}
