// Part of the stand-in for the mod Stargate Journey.
package net.povstalec.sgjourney.common.sgjourney;

import net.povstalec.sgjourney.common.sgjourney.stargate.Stargate;

/** A wormhole from a dialing gate to a dialed one; it counts the ticks it has been open. */
public class StargateConnection {
    private final String uuid;
    private final Stargate dialingStargate;
    private final Stargate dialedStargate;
    private int openTime;

    public StargateConnection(String uuid, Stargate dialingStargate, Stargate dialedStargate) {
        this.uuid = uuid;
        this.dialingStargate = dialingStargate;
        this.dialedStargate = dialedStargate;
    }

    public String getUUID() { return uuid; }

    public Stargate getDialingStargate() { return dialingStargate; }

    public Stargate getDialedStargate() { return dialedStargate; }

    public int getOpenTime() { return openTime; }

    public void tick() { openTime++; }

    /** The shielding of the connection's gate with that address (0 for an address not in this connection). */
    public float checkStargateShieldingState(Address address) {
        if (dialingStargate != null && dialingStargate.get9ChevronAddress().equals(address)) return dialingStargate.checkStargateShieldingState();
        if (dialedStargate != null && dialedStargate.get9ChevronAddress().equals(address)) return dialedStargate.checkStargateShieldingState();
        return 0.0F;
    }
}
