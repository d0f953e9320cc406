package io.github.branelia.lantea.integration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gregtechceu.gtceu.api.recipe.GTRecipeType;
import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.client.LeftPane;
import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.util.UUID;
import java.util.function.Predicate;

import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import vazkii.patchouli.api.PatchouliAPI;
import xaero.hud.minimap.BuiltInHudModules;

/** With the other mods loaded (their own run, see pom.xml): J110 the GregTech machine recipes, J111 the guide book on
 *  login and its planet pages following the Worlds screen, the panes keeping clear of the minimap and the low sun
 *  over PXY-887 under Iris's shader pack. */
@Tag("integrations")
class IntegrationsJobTest {

    @Test
    void everyGregTechRecipeIsMade() {
        TestStart.server();
        long made = GTRecipeType.types().stream().flatMap(type -> type.getRecipes().stream())
                .filter(recipe -> recipe.id().getNamespace().equals("lantea")).count();
        assertEquals(35, made, "J110: each recipe the mod writes for GregTech's machines");
    }

    @Test
    void aPlayerLoggingInIsGivenTheGuideBookOnce() {
        MinecraftServer server = TestStart.server().server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "BookReader"));
        player.setPos(-70500.5, 80, -70000.5);
        server.getPlayerList().placeNewPlayer(player);
        server.getPlayerList().remove(player);
        server.getPlayerList().placeNewPlayer(player);
        var book = (DataComponentType<?>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.fromNamespaceAndPath("patchouli", "book"));
        Predicate<ItemStack> guide = stack -> ResourceLocation.fromNamespaceAndPath("lantea", "guide").equals(stack.get(book));
        assertEquals(1, player.getInventory().items.stream().filter(guide).count(), "J111: the guide book, given once");
        server.getPlayerList().remove(player);
        // The player who joined on the start was given his too, and his client holds it.
        TestStart.joined(-70500.5, 80, -70000.5, 0);
        assertEquals(1, Minecraft.getInstance().player.getInventory().items.stream().filter(guide).count(), "J111: the book on the client");
    }

    /** Whether the text is the translation key, or a cycle button's "name: value" whose name is. */
    private static boolean names(Component text, String key) {
        return text.getContents() instanceof TranslatableContents translatable && (translatable.getKey().equals(key)
                || translatable.getArgs().length > 0 && translatable.getArgs()[0] instanceof Component name && names(name, key));
    }

    /** A click on the button of the open screen whose text names the key. */
    private static void clickButton(String key) {
        Minecraft minecraft = Minecraft.getInstance();
        AbstractWidget button = minecraft.screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).filter(widget -> names(widget.getMessage(), key)).findFirst().orElseThrow();
        double x = button.getX() + button.getWidth() / 2.0, y = button.getY() + button.getHeight() / 2.0;
        minecraft.mouseClick(x, y, 0, true);
        minecraft.mouseClick(x, y, 0, false);
    }

    @Test
    void switchingAthosOffOnTheWorldsScreenClosesItsPageInTheGuideBook() {
        TestStart.server();
        Minecraft minecraft = Minecraft.getInstance();
        ModContainer lantea = ModList.get().<ModContainer>getModContainerById("lantea").orElseThrow();
        assertTrue(PatchouliAPI.get().getConfigFlag("lantea:planet_athos"));
        // The mod's settings, as the mods list's Config button opens them, then its Worlds screen.
        minecraft.setScreen(lantea.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(lantea, null));
        clickButton("lantea.settings.worlds");
        try {
            clickButton("lantea.planet.athos");
            TestStart.server().tick(1);
            assertFalse(PatchouliAPI.get().getConfigFlag("lantea:planet_athos"), "J111: Athos's page closed without a restart");
        } finally {
            clickButton("lantea.planet.athos");
            TestStart.server().tick(1);
            minecraft.setScreen(null);
        }
    }

    @Test
    void aPaneOverTheMinimapMovesBelowIt() {
        var box = BuiltInHudModules.MINIMAP.getPushState();
        box.x = 0;
        box.y = 60;
        box.w = 100;
        box.h = 100;
        try {
            // A 60-high pane on a 240-high screen would sit at 90, over the map (60 to 160); it goes 4 below it.
            assertArrayEquals(new float[] {14, 164}, LeftPane.place(14, 8, 80, 60, 240), "J111: clear of the minimap");
        } finally {
            box.w = 0;
            box.h = 0;
        }
    }

    @Test
    void underIrisAShaderPackIsInUseAndItsSunPathIsLoweredOverPxy887() {
        assertTrue(ShaderPacks.inUse(), "J111: Iris has a shader pack in use");
        PackDirectives pack = new PackDirectives(25.0F);
        ServerPlayer player = TestStart.joined(86000.5, 100, 80000.5, 0);
        assertEquals(25.0F, pack.getSunPathRotation(), "the pack's own sun path elsewhere");
        player.teleportTo(WorldsCommands.level("pxy887"), 86000.5, 200, 80000.5, 0, 0);
        TestStart.server().tick(2);
        float overPxy887 = pack.getSunPathRotation();
        TestStart.joined(0.5, 64, 0.5, 0);
        assertEquals(-65.0F, overPxy887, "J111: the low sun over PXY-887");
    }
}
