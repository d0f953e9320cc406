// Part of the stand-in for the mod CC: Tweaked.
package dan200.computercraft.api.peripheral;

public interface IComputerAccess {
    int getID();

    String getAttachmentName();

    void queueEvent(String event, Object... arguments);
}
