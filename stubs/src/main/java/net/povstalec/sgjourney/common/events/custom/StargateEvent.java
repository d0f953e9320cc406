// Part of the stand-in for the mod Stargate Journey.
package net.povstalec.sgjourney.common.events.custom;

public class StargateEvent {
    public static class WormholeTravel {
    }
}
