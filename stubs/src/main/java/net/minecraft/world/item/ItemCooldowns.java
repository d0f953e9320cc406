// Part of the stand-in for the game.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The items a player cannot use again until some ticks have passed. */
public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0F) > 0.0F; }

    public float getCooldownPercent(Item item, float partialTick) {
        int[] c = cooldowns.get(item);
        if (c == null) return 0.0F;
        float total = c[1] - c[0];
        float left = c[1] - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    /** Counts a tick on; the cooldowns that end with it are removed. */
    public void tick() {
        tickCount++;
        for (Iterator<Map.Entry<Item, int[]>> it = cooldowns.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Item, int[]> cooldown = it.next();
            if (cooldown.getValue()[1] <= tickCount) {
                it.remove();
                onCooldownEnded(cooldown.getKey());
            }
        }
    }

    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, new int[] {tickCount, tickCount + ticks});
        onCooldownStarted(item, ticks);
    }

    public void removeCooldown(Item item) {
        cooldowns.remove(item);
        onCooldownEnded(item);
    }

    /** Called when the item's cooldown of that many ticks starts; a player on the server tells his client. */
    protected void onCooldownStarted(Item item, int ticks) {}

    /** Called when the item's cooldown ends or is removed. */
    protected void onCooldownEnded(Item item) {}
}
