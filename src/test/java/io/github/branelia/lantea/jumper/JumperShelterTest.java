package io.github.branelia.lantea.jumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.entity.AthosianEntity;
import io.github.branelia.lantea.registry.LanteaEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J69: those aboard are sheltered from outside blows and hunters, and are put back aboard when they come back. */
class JumperShelterTest {

    @Test
    void theCrewIsShelteredFromOutsideBlowsAndHiddenFromHuntersWhileTheRampIsUp() {
        ServerLevel level = CraftTesting.overworld();
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(32200.5, 100, 10.5, 180, 0);
        level.addFreshEntity(jumper);
        FakePlayer crew = CraftTesting.player(32200.5, 100, 10.5, 180, 0);
        jumper.sit(crew, 1);
        AthosianEntity outsider = LanteaEntities.ATHOSIAN.get().create(level);
        outsider.setNoAi(true);
        outsider.moveTo(32206.5, 100, 10.5, 90, 0);
        level.addFreshEntity(outsider);
        try {
            float health = crew.getHealth();
            crew.hurt(level.damageSources().thrown(outsider, outsider), 4);
            assertEquals(health, crew.getHealth());
            outsider.setTarget(crew);
            assertNull(outsider.getTarget(), "hidden while the ramp is up");
            jumper.setRampDown(true);
            outsider.setTarget(crew);
            assertSame(crew, outsider.getTarget());
        } finally {
            crew.stopRiding();
            crew.discard();
            outsider.discard();
            jumper.discard();
        }
    }

    @Test
    void aPlayerWalkingIntoAParkedJumperIsStoppedByItsHull() {
        ServerLevel level = CraftTesting.overworld();
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(-47300.5, 100, 2950.5, 180, 0);
        level.addFreshEntity(jumper);
        FakePlayer walker = CraftTesting.player(-47310.5, 100, 2950.5, -90, 0);
        try {
            for (int i = 0; i < 40; i++) walker.move(MoverType.SELF, new Vec3(0.5, 0, 0));
            assertTrue(walker.getX() > -47308 && walker.getX() < jumper.getX() - 1, "stopped at the hull: " + walker.getX());
            assertTrue(walker.horizontalCollision);
        } finally {
            walker.discard();
            jumper.discard();
        }
    }

    @Test
    void aPlayerWhoLeavesStandingInTheCabinIsPutBackThereOnComingBack() {
        ServerLevel level = CraftTesting.overworld();
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(32300.5, 100, 10.5, 180, 0);
        level.addFreshEntity(jumper);
        FakePlayer crew = new FakePlayer(level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "aboard"));
        crew.moveTo(32300.5, 101.08, 12.5, 180, 0);
        var players = TestStart.server().server().getPlayerList();
        players.placeNewPlayer(crew);
        try {
            assertTrue(jumper.isInside(crew));
            players.remove(crew);
            // Back in the world somewhere else, as a save without the ship's motion would put them.
            crew.moveTo(32340.5, 100, 10.5, 0, 0);
            players.placeNewPlayer(crew);
            for (int i = 0; i < 40 && !jumper.isInside(crew); i++) TestStart.server().tick(1);
            assertTrue(jumper.isInside(crew), crew.position().toString());
            assertEquals(12.5, crew.getZ(), 0.01);
        } finally {
            if (players.getPlayers().contains(crew)) players.remove(crew);
            jumper.discard();
        }
    }
}
