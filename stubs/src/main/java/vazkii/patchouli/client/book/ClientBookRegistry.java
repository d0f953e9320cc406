// Part of the stand-in for the mod Patchouli.
package vazkii.patchouli.client.book;

public class ClientBookRegistry {
}
