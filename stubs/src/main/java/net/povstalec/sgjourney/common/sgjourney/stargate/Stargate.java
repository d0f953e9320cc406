// Part of the stand-in for the mod Stargate Journey.
package net.povstalec.sgjourney.common.sgjourney.stargate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.povstalec.sgjourney.common.sgjourney.Address;

/** A stargate of the network: where it stands, which way it faces, its size, address and shielding. */
public class Stargate {
    private final Address address;
    private final ResourceKey<Level> dimension;
    private Vec3 position;
    private Vec3 forward;
    private Vec3 up;
    private double innerRadius;
    private float shielding;

    public Stargate(Address address, ResourceKey<Level> dimension, Vec3 position, Vec3 forward, Vec3 up, double innerRadius) {
        this.address = address;
        this.dimension = dimension;
        this.position = position;
        this.forward = forward;
        this.up = up;
        this.innerRadius = innerRadius;
    }

    public Address get9ChevronAddress() { return address; }

    public ResourceKey<Level> getDimension() { return dimension; }

    public Vec3 getPosition() { return position; }

    public Vec3 getForward() { return forward; }

    public Vec3 getUp() { return up; }

    public double getInnerRadius() { return innerRadius; }

    public void setOrientation(Vec3 position, Vec3 forward, Vec3 up) {
        this.position = position;
        this.forward = forward;
        this.up = up;
    }

    public void setInnerRadius(double innerRadius) { this.innerRadius = innerRadius; }

    /** How far the gate's shielding (iris or shield) is closed: 0 open, above 0 shielded. */
    public float checkStargateShieldingState() { return shielding; }

    public void setShieldingState(float shielding) { this.shielding = shielding; }
}
