/*
 * Declares the mod's entity types in one deferred register under the "lantea" namespace. Each
 * holder builds its EntityType lazily with a hitbox size, a client tracking range and flags
 * controlling summoning, saving, fire and network updates. onAttributes supplies attribute maps
 * for the seven types it lists and only works when subscribed to EntityAttributeCreationEvent. It
 * resolves the holders with get(), so it can only run after this register has been populated.
 */
package io.github.branelia.lantea.registry;

import io.github.branelia.lantea.dart.DartBolt;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.entity.AbydonianEntity;
import io.github.branelia.lantea.entity.AthosianEntity;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.entity.DaganianEntity;
import io.github.branelia.lantea.entity.DroneEntity;
import io.github.branelia.lantea.entity.NoxEntity;
import io.github.branelia.lantea.entity.SalishEntity;
import io.github.branelia.lantea.entity.spirits.RavenEntity;
import io.github.branelia.lantea.entity.spirits.SpiritWolf;
import io.github.branelia.lantea.jumper.PuddleJumper;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All of Lantea's {@link EntityType}s, backed by a {@link DeferredRegister}.
 */
public final class LanteaEntities {
    /**
     * Private so this static holder of registry fields cannot be instantiated.
     */
    private LanteaEntities() {
    }

    /**
     * Every type registered here gets an id in the "lantea" namespace, and each builder passes the
     * same path to build() as it does to register().
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "lantea");

    /**
     * The hitbox is only 0.01 blocks wide and tall, so the seat barely collides. noSummon keeps it
     * out of the summon command, and noSave keeps it from being written with the chunk, so it
     * exists only while in use. Tracking ranges are counted in chunks, so 10 here means 160
     * blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ControlChairSeat>> CONTROL_CHAIR_SEAT =
            ENTITY_TYPES.register("control_chair_seat", () -> EntityType.Builder
                    .of(ControlChairSeat::new, MobCategory.MISC)
                    .sized(0.01f, 0.01f)
                    .noSummon()
                    .noSave()
                    .clientTrackingRange(10)
                    .build("control_chair_seat"));

    /**
     * updateInterval(1) sends position updates every tick, and velocity updates are switched on so
     * the client can move the small drone between packets. Like the seat, it is never saved with
     * the chunk.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DroneEntity>> DRONE =
            ENTITY_TYPES.register("drone", () -> EntityType.Builder
                    .of(DroneEntity::new, MobCategory.MISC)
                    .sized(0.35f, 0.35f)
                    .noSummon()
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .setShouldReceiveVelocityUpdates(true)
                    .build("drone"));

    /**
     * The 0.6 by 1.8 hitbox matches the vanilla player size. Unlike the seat and the drone, this
     * type can be summoned and is saved with the world.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AbydonianEntity>> ABYDONIAN =
            ENTITY_TYPES.register("abydonian", () -> EntityType.Builder
                    .of(AbydonianEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build("abydonian"));

    /**
     * Uses the same humanoid size as the others but adds fireImmune, which none of the other four
     * humanoid types have.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NoxEntity>> NOX =
            ENTITY_TYPES.register("nox", () -> EntityType.Builder
                    .of(NoxEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .build("nox"));

    /**
     * Shares the humanoid size and the ten-chunk tracking range, with no extra flags.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SalishEntity>> SALISH =
            ENTITY_TYPES.register("salish", () -> EntityType.Builder
                    .of(SalishEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build("salish"));

    /**
     * Same humanoid settings again; its attribute map comes from AthosianEntity in onAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AthosianEntity>> ATHOSIAN =
            ENTITY_TYPES.register("athosian", () -> EntityType.Builder
                    .of(AthosianEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build("athosian"));

    /**
     * Same humanoid settings; it is the fifth of the humanoid types given attributes in
     * onAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DaganianEntity>> DAGANIAN =
            ENTITY_TYPES.register("daganian", () -> EntityType.Builder
                    .of(DaganianEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .clientTrackingRange(10)
                    .build("daganian"));

    // --- spirits ----------------------------------------------------------------------------
    // Non-persistent and fire-immune.
    public static final DeferredHolder<EntityType<?>, EntityType<RavenEntity>> RAVEN =
            ENTITY_TYPES.register("raven", () -> EntityType.Builder
                    .of(RavenEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.7f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("raven"));

    /**
     * The eye height of 0.68 is 80 percent of the 0.85 hitbox height (0.68 / 0.85 = 0.8). Like the
     * raven, the wolf is not saved and ignores fire.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritWolf>> SPIRIT_WOLF =
            ENTITY_TYPES.register("spirit_wolf", () -> EntityType.Builder
                    .of(SpiritWolf::new, MobCategory.MISC)
                    .sized(0.6f, 0.85f)
                    .eyeHeight(0.68f)
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(10)
                    .build("spirit_wolf"));

    // --- puddle jumper ----------------------------------------------------------------------
    // A large craft with a wider tracking range; velocity updates are not sent to the client.
    public static final DeferredHolder<EntityType<?>, EntityType<PuddleJumper>> PUDDLE_JUMPER =
            ENTITY_TYPES.register("puddle_jumper", () -> EntityType.Builder
                    .of(PuddleJumper::new, MobCategory.MISC)
                    .sized(2.6f, 2.3f)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .build("puddle_jumper"));

    /** The wraith dart. */
    public static final DeferredHolder<EntityType<?>, EntityType<WraithDart>> WRAITH_DART =
            ENTITY_TYPES.register("wraith_dart", () -> EntityType.Builder
                    .of(WraithDart::new, MobCategory.MISC)
                    .sized(2.0f, 2.0f)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .build("wraith_dart"));

    /** A wraith dart's bolt. Tracking range matches the dart's. */
    public static final DeferredHolder<EntityType<?>, EntityType<DartBolt>> DART_BOLT =
            ENTITY_TYPES.register("dart_bolt", () -> EntityType.Builder
                    .of(DartBolt::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .noSummon()
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("dart_bolt"));

    /** Registers the attributes of the Lantea living entities (called from the {@code EntityAttributeCreationEvent}). */
    public static void onAttributes(final EntityAttributeCreationEvent event) {
        // Each put pairs a built type with the attribute map built by that entity class's
        // attributes() factory. Any type listed here must be resolvable, which holds because this
        // event runs after registries are filled.
        event.put(ABYDONIAN.get(), AbydonianEntity.attributes().build());
        event.put(NOX.get(), NoxEntity.attributes().build());
        event.put(SALISH.get(), SalishEntity.attributes().build());
        event.put(ATHOSIAN.get(), AthosianEntity.attributes().build());
        event.put(DAGANIAN.get(), DaganianEntity.attributes().build());
        // The raven gets attributes like the humanoid types even though its type is marked noSave.
        event.put(RAVEN.get(), RavenEntity.attributes().build());
        // The spirit wolf uses vanilla wolf attributes with a longer follow range.
        event.put(SPIRIT_WOLF.get(),
                Wolf.createAttributes()
                        .add(Attributes.FOLLOW_RANGE, 64.0)
                        .build());
    }
}
