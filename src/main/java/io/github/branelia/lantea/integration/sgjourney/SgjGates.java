package io.github.branelia.lantea.integration.sgjourney;

import io.github.branelia.lantea.core.jumper.ForeignGate;
import io.github.branelia.lantea.jumper.ForeignGates;
import io.github.branelia.lantea.jumper.PuddleJumper;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.povstalec.sgjourney.common.data.StargateNetwork;
import net.povstalec.sgjourney.common.events.custom.StargateEvent;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.stargate.Stargate;

/**
 * SGJourney's stargates as a source for the Puddle Jumper.
 * <p>
 * The bridge is the {@link ForeignGates} service; this file only translates
 * SGJourney's gates and travel events into its terms.
 */
public final class SgjGates implements ForeignGates.Source {

    private static final String MOD = "sgjourney";
    /** a gate counts as upright only when its up vector's y reaches this */
    private static final double UPRIGHT = 0.99;

    /**
     * Every instance registers its own listener, so a second instance would report each travel
     * twice.
     */
    public SgjGates() {
        /* lowest priority, cancelled events skipped: only travel that actually
        goes ahead is reported */
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                StargateEvent.WormholeTravel.class, this::onTravel);
    }

    private void onTravel(StargateEvent.WormholeTravel event) {
        // Any failure while reading SGJourney's gate is handed to ForeignGates.failed instead of
        // being thrown into SGJourney's event.
        try {
            if (!(event.getTraveler() instanceof PuddleJumper jumper)) return;
            Stargate gate = event.getDestinationStargate();
            Vec3 at = gate.getPosition();
            Vec3 forward = gate.getForward();
            Vec3 up = gate.getUp();
            // Only upright gates count, with up.y at least 0.99; tilted or lying gates are never
            // reported.
            if (at == null || forward == null || up == null || up.y < UPRIGHT) return;
            // Forward is snapped to a whole axis: (0.0, 0, -1.0) gives 0 and -1, while a diagonal
            // (0.7, 0, 0.7) gives 1 and 1 and is rejected below.
            int nx = (int) Math.round(forward.x);
            int nz = (int) Math.round(forward.z);
            // Exactly one of nx and nz must be non-zero, so the gate faces a cardinal direction.
            if (Math.abs(nx) + Math.abs(nz) != 1) return;
            ForeignGates.arriving(event.getServer(), jumper.getUUID(),
                    gate.getDimension(), at, nx, nz);
        } catch (RuntimeException | LinkageError failure) {
            ForeignGates.failed(MOD, failure);
        }
    }

    @Override
    public Optional<ForeignGate> nearest(ServerLevel level, Vec3 from, double range) {
        ForeignGate best = null;
        // Only gates dialing a live connection are candidates; idle gates are never found.
        for (StargateConnection wormhole :
                StargateNetwork.get(level).getConnections().values()) {
            Stargate gate = wormhole.getDialingStargate();
            // Dialing gates in another dimension are skipped.
            if (gate == null || !level.dimension().equals(gate.getDimension())) continue;
            Vec3 at = gate.getPosition();
            Vec3 forward = gate.getForward();
            Vec3 up = gate.getUp();
            if (at == null || forward == null || up == null || up.y < UPRIGHT) continue;
            int nx = (int) Math.round(forward.x);
            int nz = (int) Math.round(forward.z);
            double d = at.distanceTo(from);
            if (Math.abs(nx) + Math.abs(nz) != 1 || d > range) continue;
            // Only a strictly closer gate replaces the best one, so on a tie the gate found first
            // is kept.
            if (best != null && d >= best.distance()) continue;
            best = new ForeignGate(at.x, at.y, at.z, nx, nz, gate.getInnerRadius(),
                    way(wormhole, gate), d);
        }
        // Empty when no upright, cardinal dialing gate lies within range.
        return Optional.ofNullable(best);
    }

    /**
     * Shielded when either the dialing gate itself or the connection reports
     * shielding for its address; otherwise open once the connection has run
     * for any time, opening before that.
     */
    private static ForeignGate.Way way(StargateConnection wormhole, Stargate gate) {
        // Any shielding value above zero counts, and shielding is checked first, so a shielded
        // gate is never reported as OPEN or OPENING.
        if (gate.checkStargateShieldingState() > 0.0f
                || wormhole.checkStargateShieldingState(gate.get9ChevronAddress()) > 0.0f) {
            return ForeignGate.Way.SHIELDED;
        }
        return wormhole.getOpenTime() > 0
                ? ForeignGate.Way.OPEN : ForeignGate.Way.OPENING;
    }
}
