/*
 * Creates spirit wolves without adding them to any level. On PXY-887, setting another wolf as
 * target leaves none; in the overworld the target is kept.
 */
package io.github.branelia.lantea.server.pxy887;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.entity.spirits.SpiritWolf;
import io.github.branelia.lantea.registry.LanteaEntities;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** J96: on PXY-887 an untamed wolf may not choose another animal as prey; elsewhere it may. */
class Pxy887HuntingTest {

    /**
     * Each wolf is created in the given level and only positioned, all at the same point.
     */
    private static SpiritWolf wolf(ServerLevel level) {
        SpiritWolf wolf = LanteaEntities.SPIRIT_WOLF.get().create(level);
        wolf.setPos(48000.5, 100, 7000.5);
        return wolf;
    }

    @Test
    void wolvesHuntNoAnimalsOnPxy887Only() {
        TestStart.server();
        ServerLevel pxy = WorldsCommands.level("pxy887");
        SpiritWolf hunter = wolf(pxy);
        // The target is refused at once: getTarget reads null right after setTarget, with no tick
        // between.
        hunter.setTarget(wolf(pxy));
        assertNull(hunter.getTarget());

        ServerLevel overworld = TestStart.server().server().overworld();
        SpiritWolf elsewhere = wolf(overworld);
        SpiritWolf prey = wolf(overworld);
        elsewhere.setTarget(prey);
        assertSame(prey, elsewhere.getTarget());
    }
}
