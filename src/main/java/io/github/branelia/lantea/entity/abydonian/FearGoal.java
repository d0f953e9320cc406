/*
 * Makes a villager run from a nearby player who is holding writing, by sending it along a path to
 * a spot away from that player. The goal keeps running until m_26571_ on the navigation returns
 * true, and it claims only the MOVE flag.
 */
package io.github.branelia.lantea.entity.abydonian;

import io.github.branelia.lantea.core.abydos.AbydonianRole;
import io.github.branelia.lantea.entity.AbydonianEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Villagers run from a nearby player they can see holding writing. The Kasuf
 * role is not afraid, and nobody flees while lying down.
 */
public final class FearGoal extends Goal {

    private static final double SEEN = 5.0;

    private final AbydonianEntity person;

    public FearGoal(AbydonianEntity person) {
        this.person = person;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Kasuf villagers and anyone lying down never flee. The search below runs only when
        // f_19797_ is a multiple of ten.
        if (person.role() == AbydonianRole.KASUF || person.lyingDown() || person.f_19797_ % 10 != 0) {
            return false;
        }
        Player near = person.m_9236_().m_45930_(person, SEEN);
        if (near == null || near.m_5833_() || !InHand.writing(near) || !person.m_142582_(near)) {
            return false;
        }
        // The target spot is chosen 8 across and 4 up or down, away from the player's position. A
        // null spot or a path that fails to start means no flight. Children run at 0.7 and others
        // at 0.55.
        Vec3 away = DefaultRandomPos.m_148407_(person, 8, 4, near.m_20182_());
        return away != null && person.m_21573_().m_26519_(
                away.f_82479_, away.f_82480_, away.f_82481_, person.role().child() ? 0.7 : 0.55);
    }

    @Override
    public boolean m_8045_() {
        return !person.m_21573_().m_26571_();
    }
}
