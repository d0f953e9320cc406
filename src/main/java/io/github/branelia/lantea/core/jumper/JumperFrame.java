package io.github.branelia.lantea.core.jumper;

/**
 * The rigid frame of the jumper: a local position transformed to world
 * space, or a world point read back into the frame, turned by the yaw.
 */
public final class JumperFrame {

  private final double x;
  private final double y;
  private final double z;
  private final double cos;
  private final double sin;

  private JumperFrame(double x, double y, double z, double yaw) {
    this.x = x;
    this.y = y;
    this.z = z;
    // The frame angle is the yaw measured back from 180 degrees.
    double turn = Math.toRadians(180 - yaw);
    this.cos = Math.cos(turn);
    this.sin = Math.sin(turn);
  }

  /** The frame at a world position and a yaw. */
  public static JumperFrame of(double x, double y, double z, float yaw) {
    return new JumperFrame(x, y, z, yaw);
  }

  /** The world {@code x} of a frame point. */
  public double worldX(double localX, double localZ) {
    // A yaw of 180 gives angle 0, so local axes equal world axes. A yaw of 0 turns by 180, so
    // local x maps to minus world x.
    return x + localX * cos + localZ * sin;
  }

  /** The world {@code y} of a frame height. */
  public double worldY(double localY) {
    // Only yaw turns the frame, so heights just shift by the origin.
    return y + localY;
  }

  /** The world {@code z} of a frame point. */
  public double worldZ(double localX, double localZ) {
    return z - localX * sin + localZ * cos;
  }

  /** The frame {@code x} of a world point. */
  public double localX(double worldX, double worldZ) {
    // This is the inverse of worldX/worldZ: the same rotation transposed, applied after removing
    // the origin.
    return (worldX - x) * cos - (worldZ - z) * sin;
  }

  /** The frame height of a world height. */
  public double localY(double worldY) {
    return worldY - y;
  }

  /** The frame {@code z} of a world point. */
  public double localZ(double worldX, double worldZ) {
    return (worldX - x) * sin + (worldZ - z) * cos;
  }

  /** The frame {@code x} of a world direction — offsets carry no origin. */
  public double localDirX(double worldX, double worldZ) {
    // Directions such as velocities use the same rotation without the origin offset.
    return worldX * cos - worldZ * sin;
  }

  /** The frame {@code z} of a world direction — offsets carry no origin. */
  public double localDirZ(double worldX, double worldZ) {
    return worldX * sin + worldZ * cos;
  }

}
