/*
 * Specializes the townsfolk entity so that its folk is the shared Abydonians value and its role is
 * returned as an AbydonianRole.
 */
package io.github.branelia.lantea.entity;

import io.github.branelia.lantea.core.abydos.AbydonianRole;
import io.github.branelia.lantea.entity.abydonian.Abydonians;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbydonianEntity extends TownsfolkEntity {
    public AbydonianEntity(EntityType<? extends AbydonianEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public Abydonians folk() {
        return Abydonians.FOLK;
    }

    @Override
    public AbydonianRole role() {
        // The cast throws ClassCastException if the inherited role is not an AbydonianRole.
        return (AbydonianRole) super.role();
    }
}
