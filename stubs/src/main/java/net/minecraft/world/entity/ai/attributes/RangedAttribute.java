// Part of the stand-in for the game.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue, maxValue;

    /**
     * No checks here; the game's constructor throws when min exceeds max or the default lies
     * outside them.
     */
    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        this.minValue = min;
        this.maxValue = max;
    }

    public double getMinValue() { return minValue; }
    public double getMaxValue() { return maxValue; }

    @Override
    public double sanitizeValue(double value) { return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value)); }
}
