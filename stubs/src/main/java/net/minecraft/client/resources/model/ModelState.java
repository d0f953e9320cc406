// Part of the stand-in for the game.
package net.minecraft.client.resources.model;

import org.joml.Matrix4f;

public interface ModelState {
    default Matrix4f getRotation() {
        return new Matrix4f();
    }

    default boolean isUvLocked() {
        return false;
    }
}
