// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.fluids;

/** The physical kind of a fluid (what entities in it feel); only its identity matters here. */
public class FluidType {
    private final Properties properties;

    public FluidType(Properties properties) {
        this.properties = properties;
    }

    public String getDescriptionId() { return properties.descriptionId; }

    @Override
    public String toString() { return "FluidType[" + properties.descriptionId + "]"; }

    public static final class Properties {
        private String descriptionId = "fluid_type.unknown";

        private Properties() {
        }

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }
    }
}
