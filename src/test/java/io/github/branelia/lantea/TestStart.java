package io.github.branelia.lantea;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The mod started once per test run, as the game would start it for single player: a client start, whose player joins
 * the world. Every job test drives this one server.
 */
public final class TestStart {

    private static StandInLauncher started;

    private TestStart() {}

    public static synchronized StandInLauncher server() {
        if (started == null) {
            try {
                // Each run starts from a new world.
                Path run = Path.of("target", "test-run");
                if (Files.exists(run)) {
                    try (Stream<Path> old = Files.walk(run)) {
                        old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                    }
                }
                // The game folder holds a shared server config, which the new world starts from.
                Files.createDirectories(run.resolve("config"));
                Files.writeString(run.resolve("config").resolve("lantea-server.toml"), "[connection]\nmaxConcurrent = 9\n");
                // A short view distance, so that each place a test puts a player loads few chunks.
                Files.writeString(run.resolve("server.properties"), "view-distance=2\n");
                // The stand-in mods reported loaded: none, but for the run of the integration tests (pom.xml).
                List<String> mods = Stream.of(System.getProperty("lantea.test.mods", "").split(",")).filter(id -> !id.isBlank()).toList();
                started = StandInLauncher.start(true, mods, run);
            } catch (Exception e) {
                throw new IllegalStateException("the mod did not start", e);
            }
        }
        return started;
    }

    /**
     * The player that joined on the start, linked to its client again (tests may link payloads otherwise), put at the
     * spot in the overworld facing the yaw, with its client caught up.
     */
    public static ServerPlayer joined(double x, double y, double z, float yaw) {
        return joined(server().server().overworld(), x, y, z, yaw);
    }

    /** The same, put at the spot in the level. */
    public static ServerPlayer joined(ServerLevel level, double x, double y, double z, float yaw) {
        StandInLauncher start = server();
        NetworkRegistry.linkLocalClient();
        ServerPlayer player = start.server().getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
        player.stopRiding();
        player.teleportTo(level, x, y, z, yaw, 0);
        start.tick(2);
        return player;
    }

    /** Ground for a player put at the spot: stone in the three by three blocks right under his feet. */
    public static void ground(ServerLevel level, double x, double y, double z) {
        BlockPos under = BlockPos.containing(x, y - 1, z);
        for (BlockPos pos : BlockPos.betweenClosed(under.offset(-1, 0, -1), under.offset(1, 0, 1))) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
    }

    /**
     * The joined player's client turns to look at the point (as the mouse turns him) and, a tick later, clicks the mouse
     * button (0 attack, 1 use) once; a tick passes.
     */
    public static void click(Vec3 at, int button) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 look = at.subtract(minecraft.player.getEyePosition());
        minecraft.player.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
        minecraft.player.setXRot((float) Math.toDegrees(-Math.atan2(look.y, look.horizontalDistance())));
        server().tick(1);
        minecraft.mouseClick(0, 0, button, true);
        minecraft.mouseClick(0, 0, button, false);
        server().tick(1);
    }

    /** The joined player's client presses the key and lets it go. */
    public static void press(int key) {
        Minecraft.getInstance().keyPress(key, 0, InputConstants.PRESS, 0);
        Minecraft.getInstance().keyPress(key, 0, InputConstants.RELEASE, 0);
    }

    /** The client's mouse clicks the slot at its place on the open container screen, with shift held when asked. */
    public static void clickSlot(AbstractContainerScreen<?> screen, Slot slot, boolean shift) {
        Minecraft minecraft = Minecraft.getInstance();
        if (shift) minecraft.keyPress(InputConstants.KEY_LSHIFT, 0, InputConstants.PRESS, 0);
        minecraft.mouseClick(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0, true);
        minecraft.mouseClick(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0, false);
        if (shift) minecraft.keyPress(InputConstants.KEY_LSHIFT, 0, InputConstants.RELEASE, 0);
    }
}
