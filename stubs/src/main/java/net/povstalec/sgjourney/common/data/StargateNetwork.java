// Part of the stand-in for the mod Stargate Journey.
package net.povstalec.sgjourney.common.data;

public class StargateNetwork {
}
