// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.capability;

public class IElectricItem {
}
