package io.github.branelia.lantea.client.dart;

import io.github.branelia.lantea.dart.DartBolt;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.registry.LanteaEntities;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side bolts for the local pilot's own shots, spawned the moment they
 * are fired.
 */
public final class OwnBolts {

    /* Negative ids, counting down, for the client-only bolts. */
    private static int nextId = -1;

    private OwnBolts() {
    }

    /** Spawns a local bolt from {@code exit} along {@code range} and plays the shot sound. */
    public static void fire(ClientLevel world, LocalPlayer pilot, WraithDart dart, Vec3 exit, Vec3 range) {
        // create() may return null. In that case no bolt is spawned, but the sound still plays.
        DartBolt bolt = LanteaEntities.DART_BOLT.get().create(world);
        if (bolt != null) {
            bolt.setId(nextId);
            // Wraps back to -1 at Integer.MIN_VALUE, so the ids never turn positive.
            nextId = nextId == Integer.MIN_VALUE ? -1 : nextId - 1;
            bolt.shoot(dart, pilot, exit, range);
            /* The exit shifted back by the dart's motion over the last tick. */
            bolt.firedHere(exit.subtract(dart.getX() - dart.xo, dart.getY() - dart.yo, dart.getZ() - dart.zo));
            world.addEntity(bolt);
        }
        world.playLocalSound(exit.x, exit.y, exit.z, WraithDart.SHOOT, SoundSource.NEUTRAL, 1, WraithDart.shotPitch(world.random.nextFloat()), false);
    }
}
