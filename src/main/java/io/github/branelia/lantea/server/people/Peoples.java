/*
 * Maps a world's key to the people living there by scanning a fixed list; Arrivals and Census use
 * it to tell whether a world has a village, and Census walks the list to match a saved settler's
 * type.
 */
package io.github.branelia.lantea.server.people;

import io.github.branelia.lantea.entity.abydonian.Abydonians;
import io.github.branelia.lantea.entity.athosian.Athosians;
import io.github.branelia.lantea.entity.daganian.Daganians;
import io.github.branelia.lantea.entity.nox.Noxes;
import io.github.branelia.lantea.entity.people.Folk;
import io.github.branelia.lantea.entity.salish.Salishes;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Every people of Lantea, found by the world they live in. */
public final class Peoples {

    public static final List<Folk> ALL = List.of(Abydonians.FOLK, Noxes.FOLK, Salishes.FOLK,
            Athosians.FOLK, Daganians.FOLK);

    private Peoples() {}

    public static Optional<Folk> of(ResourceKey<Level> world) {
        // The first match in list order wins, and a world with no people gives an empty result.
        return ALL.stream().filter(folk -> folk.world().equals(world)).findFirst();
    }
}
