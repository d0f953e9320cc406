// Part of the stand-in for the game.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

import java.util.ArrayList;
import java.util.List;

/** Upgrades saved data from an older data version to a newer one, fix by fix. */
public class DataFixer {
    public interface Fix {
        <T> Dynamic<T> apply(Dynamic<T> input);
    }

    private record Step(DSL.TypeReference type, int version, Fix fix) {}

    private final List<Step> steps = new ArrayList<>();

    /** Adds a fix that data of that type older than the version goes through. */
    public DataFixer addFix(DSL.TypeReference type, int version, Fix fix) {
        steps.add(new Step(type, version, fix));
        steps.sort((a, b) -> Integer.compare(a.version, b.version));
        return this;
    }

    public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
        Dynamic<T> out = input;
        for (Step step : steps)
            if (step.type.typeName().equals(type.typeName()) && step.version > version && step.version <= newVersion) out = step.fix.apply(out);
        return out;
    }
}
