// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Posted when a player takes the result out of an anvil. */
public class AnvilRepairEvent extends PlayerEvent {
    private final ItemStack left;
    private final ItemStack right;
    private final ItemStack output;
    private float breakChance = 0.12F;

    public AnvilRepairEvent(Player player, ItemStack left, ItemStack right, ItemStack output) {
        super(player);
        this.left = left;
        this.right = right;
        this.output = output;
    }

    public ItemStack getOutput() { return output; }

    public ItemStack getLeft() { return left; }

    public ItemStack getRight() { return right; }

    public float getBreakChance() { return breakChance; }

    public void setBreakChance(float breakChance) { this.breakChance = breakChance; }
}
