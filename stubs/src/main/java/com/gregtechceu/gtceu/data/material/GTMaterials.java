// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.data.material;

public class GTMaterials {
}
