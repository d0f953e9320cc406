/*
 * Checks what a life signs scan returns for a fake player holding the detector in his main hand.
 * Nearby are a motionless Athosian 10 blocks east and a puddle jumper 20 blocks south, with a
 * second fake player seated in it. Uncloaked, the scan yields two signs, one of them the Athosian
 * as people at dx near 10. Once the jumper is cloaked, only the Athosian's sign is left.
 */
package io.github.branelia.lantea.server.lifesigns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.core.lifesigns.LifeSigns;
import io.github.branelia.lantea.entity.AthosianEntity;
import io.github.branelia.lantea.jumper.CraftTesting;
import io.github.branelia.lantea.jumper.PuddleJumper;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J78 (and the cloak's hiding of its crew, J61): what a held life signs detector is sent. */
class LifeSignsScanTest {

    @Test
    void theDetectorShowsPeopleAroundButNotTheCrewOfACloakedJumper() {
        ServerLevel level = CraftTesting.overworld();
        FakePlayer holder = CraftTesting.player(31200.5, 100, 10.5, 0, 0);
        holder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.LIFE_SIGNS_DETECTOR.get()));
        AthosianEntity person = LanteaEntities.ATHOSIAN.get().create(level);
        // With no AI the Athosian stays put, so its offset from the holder stays near 31210.5 -
        // 31200.5 = 10, within the 0.3 allowed.
        person.setNoAi(true);
        person.moveTo(31210.5, 100, 10.5, 0, 0);
        level.addFreshEntity(person);
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(31200.5, 100, 30.5, 180, 0);
        level.addFreshEntity(jumper);
        FakePlayer crew = CraftTesting.player(31200.5, 100, 30.5, 180, 0);
        jumper.sit(crew, 1);
        try {
            assertTrue(LifeSignsScan.holds(holder));
            List<LifeSigns.Sign> seen = LifeSignsScan.look(holder);
            assertEquals(2, seen.size(), seen.toString());
            assertTrue(seen.stream().anyMatch(sign -> sign.id() == person.getId() && sign.kind() == LifeSigns.Kind.PEOPLE
                && Math.abs(sign.dx() - 10) < 0.3));
            // The same scan is repeated with nothing changed but the cloak, so the sign that
            // disappears belongs to the jumper's side.
            jumper.setCloaked(true);
            List<LifeSigns.Sign> cloaked = LifeSignsScan.look(holder);
            assertEquals(1, cloaked.size(), cloaked.toString());
            assertEquals(person.getId(), cloaked.get(0).id());
        } finally {
            // The crew leaves the jumper before anything is discarded, and every entity is removed
            // even when an assertion fails.
            crew.stopRiding();
            crew.discard();
            jumper.discard();
            person.discard();
            holder.discard();
        }
    }
}
