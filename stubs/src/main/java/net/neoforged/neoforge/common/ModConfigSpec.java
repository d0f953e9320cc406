// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class BooleanValue {
    }
    public static class Builder {
    }
    public static class ConfigValue {
    }
    public static class DoubleValue {
    }
    public static class EnumValue {
    }
    public static class IntValue {
    }
    public static class LongValue {
    }
}
