// Part of the stand-in for the game.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/**
 * Only a distance key per centroid is given here; the game's interface also sorts whole arrays of
 * centroids.
 */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);
    VertexSorting ORTHOGRAPHIC_Z = centroid -> -centroid.z();

    float distance(Vector3f centroid);

    static VertexSorting byDistance(float x, float y, float z) {
        return centroid -> centroid.distanceSquared(x, y, z);
    }
}
