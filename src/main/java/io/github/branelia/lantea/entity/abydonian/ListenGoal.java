package io.github.branelia.lantea.entity.abydonian;

import io.github.branelia.lantea.entity.AbydonianEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps a villager standing still and facing the player they are listening to.
 * Who that is lives on the entity ({@link AbydonianEntity#listeningTo}).
 */
public final class ListenGoal extends Goal {

    private final AbydonianEntity person;

    public ListenGoal(AbydonianEntity person) {
        this.person = person;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Starts whenever listeningTo is set. The entity decides when listening ends, not this
        // goal.
        return !person.lyingDown() && person.listeningTo() != null;
    }

    @Override
    public void m_8056_() {
        person.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        Player traveller = person.listeningTo();
        if (traveller != null) {
            // Navigation is stopped every tick, not only at start, so any path set meanwhile is
            // dropped while listening.
            person.m_21573_().m_26573_();
            person.face(traveller);
        }
    }
}
