/*
 * Registers the dematerializer's block, its three items and its block entity type under the
 * "lantea" namespace through NeoForge's RegisterEvent, then hooks common setup and creative tab
 * building. The public DeferredHolder fields are built up front from the same ids and are only
 * bound once registration has run, so calling get() on them before that throws. The block entity
 * type is created in the same handler from BLOCK.get(), which depends on the block registry being
 * filled first. Common setup registers the server config and, only when Patchouli is loaded,
 * queues the book flag.
 */
package io.github.branelia.lantea.dematerializer;

import io.github.branelia.lantea.integration.patchouli.DartBeamBookFlag;
import io.github.branelia.lantea.registry.LanteaCreativeTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registration hub for the dematerializer component: the block, its item, the remote, the adapter
 * and the block entity, plus the server config, the optional Patchouli flag and the creative tab
 * entries.
 */
@EventBusSubscriber(modid = "lantea")
public final class Dematerializers {
    /**
     * One id serves the block, its item and its block entity type; ids are scoped per registry, so
     * they do not clash.
     */
    public static final ResourceLocation BLOCK_ID = id("wraith_dematerializer");
    public static final ResourceLocation REMOTE_ID = id("wraith_dematerializer_remote");

    /** The id of the dematerializer adapter item. */
    public static final ResourceLocation ADAPTER_ID = id("dematerializer_adapter");

    /** The dematerializer block. */
    public static final DeferredHolder<Block, DematerializerBlock> BLOCK =
            DeferredHolder.create(Registries.BLOCK, BLOCK_ID);

    /** The dematerializer block's uncommon-rarity item. */
    public static final DeferredHolder<Item, Item> BLOCK_ITEM =
            DeferredHolder.create(Registries.ITEM, BLOCK_ID);

    /** The pairing remote. */
    public static final DeferredHolder<Item, RemoteItem> REMOTE =
            DeferredHolder.create(Registries.ITEM, REMOTE_ID);

    /** The adapter item. */
    public static final DeferredHolder<Item, DematerializerAdapterItem> ADAPTER =
            DeferredHolder.create(Registries.ITEM, ADAPTER_ID);

    /** The dematerializer's block entity, valid for {@link #BLOCK}. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DematerializerBlockEntity>> BLOCK_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, BLOCK_ID);

    private Dematerializers() {}

    /**
     * Every id here lives in the "lantea" namespace, for example id("dematerializer_adapter")
     * gives lantea:dematerializer_adapter.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("lantea", path);
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // Hardness 5 with blast resistance 1200; PushReaction.BLOCK stops pistons from moving it,
        // and noOcclusion keeps neighbouring faces rendered around its model.
        event.register(Registries.BLOCK, BLOCK_ID, () -> new DematerializerBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLUE)
                .strength(5.0F, 1200.0F)
                .pushReaction(PushReaction.BLOCK)
                .sound(SoundType.SCULK)
                .noOcclusion()
        ));
        // The holder is typed as plain Item, but the registered object is a DematerializerItem.
        event.register(Registries.ITEM, BLOCK_ID, () -> new DematerializerItem(new Item.Properties()
                .rarity(Rarity.UNCOMMON)
        ));
        event.register(Registries.ITEM, REMOTE_ID, () -> new RemoteItem(new Item.Properties()
                .stacksTo(1)
                .rarity(Rarity.UNCOMMON)
        ));
        // Adapters stack to 16, while the remote above is limited to one per stack.
        event.register(Registries.ITEM, ADAPTER_ID, () -> new DematerializerAdapterItem(new Item.Properties().stacksTo(16)));
        // The type is valid only for the dematerializer block; null is passed as the data-fixer
        // type.
        event.register(Registries.BLOCK_ENTITY_TYPE, BLOCK_ID, () -> BlockEntityType.Builder
                .of(DematerializerBlockEntity::new, BLOCK.get())
                .build(null)
        );
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // The server config is registered only if the mod container is found, and it is saved as
        // lantea-dematerializer-server.toml.
        ModList.get().getModContainerById("lantea")
                .ifPresent(container -> container.registerConfig(
                        ModConfig.Type.SERVER, DematerializerConfig.SPEC, "lantea-dematerializer-server.toml"));
        // Raise the Patchouli book flag only when Patchouli is present.
        if (ModList.get().isLoaded("patchouli")) {
            // enqueueWork defers raising the flag until the parallel setup phase finishes, on the
            // main thread.
            event.enqueueWork(DartBeamBookFlag::raise);
        }
    }

    @SubscribeEvent
    public static void onCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the ships tab receives these items, added in the order block item, remote, adapter.
        if (event.getTabKey() == LanteaCreativeTabs.SHIPS.getKey()) {
            event.accept(BLOCK_ITEM.get());
            event.accept(REMOTE.get());
            event.accept(ADAPTER.get());
        }
    }
}
