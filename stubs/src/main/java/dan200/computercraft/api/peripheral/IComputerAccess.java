// Part of the stand-in for the mod CC: Tweaked.
package dan200.computercraft.api.peripheral;

public class IComputerAccess {
}
