// Part of the stand-in for the mod Patchouli.
package vazkii.patchouli.api;

public class PatchouliAPI {
}
