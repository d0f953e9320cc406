// Part of the stand-in for the game.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.util.profiling.InactiveProfiler;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/** The server's data read from its packs, at the start and again on a reload: its advancements and the mods' reload listeners. */
public class ReloadableServerResources {
    private final RegistryAccess registryAccess;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private List<PreparableReloadListener> listeners = List.of();

    private ReloadableServerResources(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** Reads the advancements, then runs the reload listeners the loader's event collects on the packs. */
    public static CompletableFuture<ReloadableServerResources> loadResources(ResourceManager resources, RegistryAccess.Frozen registryAccess,
                                                                            Executor backgroundExecutor, Executor gameExecutor) {
        ReloadableServerResources loaded = new ReloadableServerResources(registryAccess);
        loaded.advancements.reload(resources);
        loaded.listeners = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(registryAccess)).getListeners();
        return SimpleReloadInstance.run(resources, loaded.listeners, InactiveProfiler.INSTANCE, backgroundExecutor, gameExecutor)
                .thenApply(done -> loaded);
    }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public List<PreparableReloadListener> listeners() { return listeners; }

    /** Posts the tags-updated event of a server data load, once the tags are bound. */
    public void updateRegistryTags() {
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(registryAccess, false, false));
    }
}
