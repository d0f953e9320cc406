// Part of the stand-in for the mod CC: Tweaked.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    private final boolean hasLevel;
    private final int level;

    public LuaException(String message) {
        super(message);
        this.hasLevel = false;
        this.level = 1;
    }

    public LuaException(String message, int level) {
        super(message);
        this.hasLevel = true;
        this.level = level;
    }

    public boolean hasLevel() { return hasLevel; }

    public int getLevel() { return level; }
}
