/*
 * Gives common code one place to call client work: opening screens, handing server-sent values to
 * the client views, and starting sounds. Each method either calls straight into a view or screen
 * with its arguments unchanged, or builds a screen or sound instance and hands it to Minecraft.
 */
package io.github.branelia.lantea.client;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.client.lifesigns.LifeSignsView;
import io.github.branelia.lantea.client.screen.AddressCardScreen;
import io.github.branelia.lantea.client.screen.AncientLightScreen;
import io.github.branelia.lantea.client.screen.AtlantisConsoleScreen;
import io.github.branelia.lantea.client.screen.DhdScreen;
import io.github.branelia.lantea.client.screen.GdoScreen;
import io.github.branelia.lantea.client.screen.SecurityCrystalScreen;
import io.github.branelia.lantea.client.sound.ChairSitSound;
import io.github.branelia.lantea.client.sound.RingRollLoop;
import io.github.branelia.lantea.client.sound.RingRollSound;
import io.github.branelia.lantea.client.sound.WormholeLoopSound;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.lifesigns.LifeSigns;
import io.github.branelia.lantea.core.lights.LightSettings;
import io.github.branelia.lantea.core.praclarush.PraclarushQuakes;
import io.github.branelia.lantea.core.state.GateMotion;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.network.packet.WormholeTravelS2C;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;

/**
 * Client-only entry points; they may only ever run on the physical client.
 */
public final class LanteaClient {
    private LanteaClient() {}

    public static void openDhdScreen(DhdBlockEntity dhd) {
        // The DHD's isConsole() flag picks the screen class, and either one is built around the
        // same block entity.
        Minecraft.getInstance()
                .setScreen(dhd.isConsole() ? new AtlantisConsoleScreen(dhd) : new DhdScreen(dhd));
    }

    /**
     * The hand is passed through so the screen knows which held item it works on.
     */
    public static void openAddressCard(InteractionHand hand) {
        Minecraft.getInstance().setScreen(new AddressCardScreen(hand));
    }

    public static void openGdo(InteractionHand hand) {
        Minecraft.getInstance().setScreen(new GdoScreen(hand));
    }

    public static void openSecurityCrystal(InteractionHand hand) {
        Minecraft.getInstance().setScreen(new SecurityCrystalScreen(hand));
    }

    /**
     * All four values go to WormholeTravelView unchanged.
     */
    public static void wormholeTravel(WormholeTravelS2C.Stage stage, int ticks, boolean rerouted, boolean intergalactic) {
        WormholeTravelView.onServerStage(stage, ticks, rerouted, intergalactic);
    }

    /**
     * The same timestamp reaches both the haze view and the quake handler, the haze view first.
     */
    public static void praclarushAlarm(long since) {
        PraclarushHazeView.heard(since);
        PraclarushQuakes.alarm(since);
    }

    public static void noxWaking(float yaw) {
        NoxWakingView.start(yaw);
    }

    public static void spiritsDark(boolean dark, int ticks) {
        SpiritsDarkView.fade(dark, ticks);
    }

    public static void spiritsMist(int ticks, int turn) {
        Pxy887HazeView.mist(ticks, turn);
    }

    public static void noxCity(float azimuth, float elevation, BlockPos device, boolean hint) {
        NoxCityView.start(azimuth, elevation, device, hint);
    }

    public static void heliopolisFarewell() {
        HeliopolisFarewellView.start();
    }

    /**
     * setScreen replaces whatever screen is open with one built from exactly these values.
     */
    public static void ancientLight(BlockPos pos, LightSettings settings, int lights, String name) {
        Minecraft.getInstance().setScreen(new AncientLightScreen(pos, settings, lights, name));
    }

    public static void lifeSigns(List<LifeSigns.Sign> signs) {
        LifeSignsView.accept(signs);
    }

    public static void noGene(int what) {
        NoGeneView.start(what);
    }

    /**
     * Every call builds and plays a new loop instance, so two calls for one gate play two sounds.
     */
    public static void startWormholeLoop(StargateControllerBlockEntity gate) {
        Minecraft.getInstance().getSoundManager().play(new WormholeLoopSound(gate));
    }

    /**
     * The roll sound always plays; the loop is added on top only when
     * RingRollLoop.outlastsTheRoll(turn) is true, and both take the same gate and turn.
     */
    public static void ringTurned(StargateControllerBlockEntity gate, GateMotion turn) {
        Minecraft.getInstance().getSoundManager().play(RingRollSound.of(gate, turn));
        if (RingRollLoop.outlastsTheRoll(turn)) {
            Minecraft.getInstance().getSoundManager().play(RingRollLoop.of(gate, turn));
        }
    }

    public static void startChairLoop(ControlChairSeat seat) {
        // The config is read when the seat is taken, so with it off no chair sound is started for
        // this sitting.
        if (LanteaClientConfig.ancientChairSound()) {
            Minecraft.getInstance().getSoundManager().play(new ChairSitSound(seat));
        }
    }
}
