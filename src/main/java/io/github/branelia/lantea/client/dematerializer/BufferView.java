package io.github.branelia.lantea.client.dematerializer;

import io.github.branelia.lantea.client.mixin.SoundManagerAccess;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The held overlay: while held, a dark flickering field covers the screen
 * with an optional release countdown, the HUD and hand are hidden, input
 * other than chat is blocked, other sounds are silenced and an optional
 * engine loop plays.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class BufferView {
	/** The GUI layer the buffer is drawn on. */
	static final ResourceLocation LAYER =
		ResourceLocation.fromNamespaceAndPath("lantea", "dematerializer_buffer");

	// The noise field's grid.
	private static final int COLUMNS = 64;
	private static final int ROWS = 36;

	/**
	 * Volatile so reads from other threads see the latest value.
	 */
	private static volatile boolean held;
	/** The engine loop while it plays; cleared once it starts dying away. */
	private static HeldEngine engine;
	/**
	 * Ticks until release, counted down while the game is not paused.
	 * Negative while no countdown is shown.
	 */
	private static int releaseIn = -1;

	private BufferView() {
	}

	public static boolean held() {
		return held;
	}

	/**
	 * True while a sound must stay silent — everything but the engine loop
	 * itself.
	 */
	public static boolean silenced(SoundInstance sound) {
		return held && !(sound instanceof HeldEngine);
	}

	static void setHeld(boolean now, boolean dartEngine, int releaseIn) {
		// The countdown is shown only while held and is cleared on every release.
		BufferView.releaseIn = now ? releaseIn : -1;
		var mc = Minecraft.getInstance();
		// Only on a change: screens are closed, keys released and the volume reapplied once per
		// transition.
		if (held != now) {
			held = now;
			if (now) {
				// Any open screen is closed, except the pause menu and a level
				// still loading.
				if (mc.screen != null
					&& !(mc.screen instanceof PauseScreen)
					&& !(mc.screen instanceof ReceivingLevelScreen))
					mc.setScreen(null);
				// Whatever is still down goes up.
				KeyMapping.releaseAll();
			}
			// Reapply the master volume so the silencing takes effect at once.
			((SoundManagerAccess) mc.getSoundManager()).lantea$soundEngine()
				.updateCategoryVolume(
					SoundSource.MASTER, mc.options.getSoundSourceVolume(SoundSource.MASTER));
		}
		var hum = now && dartEngine;
		// The loop starts once per hold. On release it fades and the reference is dropped, so the
		// next hold starts a fresh loop while the old one dies away.
		if (hum && engine == null) {
			engine = new HeldEngine();
			mc.getSoundManager().play(engine);
		} else if (!hum && engine != null) {
			engine.dieAway();
			engine = null;
		}
	}

	/**
	 * The engine loop played while held; fades out in volume and pitch over
	 * {@link #DIE_TICKS} ticks once let go.
	 */
	static final class HeldEngine extends AbstractTickableSoundInstance {
		private static final SoundEvent LOOP = SoundEvent.createVariableRangeEvent(
			ResourceLocation.fromNamespaceAndPath("lantea", "dart_engine_loop"));
		private static final float LOUD = 0.35f;
		private static final int DIE_TICKS = 40;

		private int dying = -1;

		HeldEngine() {
			super(LOOP, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
			this.looping = true;
			this.delay = 0;
			this.volume = LOUD;
			this.pitch = 0.7f;
			this.relative = true;
			this.attenuation = SoundInstance.Attenuation.NONE;
		}

		/** Starts the fadeout, once. */
		void dieAway() {
			// A repeated call does not restart the fade.
			if (dying < 0) dying = DIE_TICKS;
		}

		@Override
		public void tick() {
			if (dying < 0) return;
			dying--;
			// Pitch starts at 0.7 (0.55 + 0.15) and falls to 0.55. At dying 20, volume is 0.175
			// and pitch 0.625.
			volume = LOUD * Math.max(0, dying) / (float) DIE_TICKS;
			pitch = 0.55f + 0.15f * Math.max(0, dying) / (float) DIE_TICKS;
			// Stopping at zero ends the looping sound, which would otherwise play on.
			if (dying <= 0) stop();
		}
	}

	/** Draws the buffer: a black screen with a dim, pulsing noise field brighter in the middle. */
	static void render(GuiGraphics graphics, DeltaTracker delta) {
		if (!held) return;
		var mc = Minecraft.getInstance();
		// The noise steps every 6 game ticks and blends between steps.
		var time = mc.level == null ? 0 : mc.level.getGameTime();
		var width = graphics.guiWidth();
		var height = graphics.guiHeight();
		var cellW = width / (float) COLUMNS;
		var cellH = height / (float) ROWS;
		// Game time 20 with partial 0.5 gives step 3 and blend 2.5 / 6 ≈ 0.42.
		var step = time / 6;
		var blend = (time % 6 + delta.getGameTimeDeltaPartialTick(false)) / 6;
		// Between 0.5 and 1.0, one cycle every ≈126 ticks.
		var pulse = 0.75f + 0.25f * (float) Math.sin(time * 0.05);
		graphics.drawManaged(() -> {
			graphics.fill(0, 0, width, height, 0xFF000000);
			for (var row = 0; row < ROWS; row++) {
				for (var column = 0; column < COLUMNS; column++) {
					var dx = (column + 0.5f) / COLUMNS - 0.5f;
					var dy = (row + 0.5f) / ROWS - 0.5f;
					// radial falloff from the screen's middle
					var middle = Math.max(0, 1 - (float) Math.sqrt(dx * dx + dy * dy) * 1.7f);
					var noise = noise(column, row, step) * (1 - blend) + noise(column, row, step + 1) * blend;
					// Brightest about 0.123 (v 31) at the center. Edge cells are dim, roughly
					// 0.014 to 0.036.
					var value = (0.025f + 0.06f * middle * pulse) * (0.55f + 0.9f * noise);
					var v = Math.min(255, (int) (value * 255));
					// The black fill already covers these cells.
					if (v <= 1) continue;
					// Tinted: red 80 percent and blue 110 percent of green. For example, v 31
					// gives 24, 31, 34.
					var color = 0xFF000000 | v * 8 / 10 << 16 | v << 8 | Math.min(255, v * 11 / 10);
					// Each cell's edges are computed from its own index, so neighboring cells
					// share edges and tile without gaps.
					int x0 = (int) (column * cellW), y0 = (int) (row * cellH);
					int x1 = (int) ((column + 1) * cellW), y1 = (int) ((row + 1) * cellH);
					graphics.fill(x0, y0, x1, y1, color);
				}
			}
		});
		countdown(graphics, mc, width, height);
	}

	/** The release countdown as minutes and seconds, rounded up, at the bottom middle. */
	private static void countdown(GuiGraphics graphics, Minecraft mc, int width, int height) {
		if (releaseIn < 0) return;
		// Ticks rounded up to whole seconds: 21 gives 2, 20 gives 1, and 1200 shows "1:00".
		var seconds = (releaseIn + 19) / 20;
		var text = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
		graphics.drawString(mc.font, text, (width - mc.font.width(text)) / 2, height - 72, 0xFFFFFFFF, true);
	}

	/** A stateless 0..1 hash of the cell and time step. */
	private static float noise(int x, int y, long t) {
		// The result is masked to 16 bits and divided by 0xFFFF, so it lies in 0..1 inclusive.
		var h = x * 374761393L + y * 668265263L + t * 2246822519L;
		h = (h ^ h >>> 13) * 1274126177L;
		return ((h ^ h >>> 16) & 0xFFFFL) / (float) 0xFFFFL;
	}

	/** The keys that keep working while held: chat and command. */
	private static boolean stillWorks(Minecraft mc, KeyMapping key) {
		return key == mc.options.keyChat || key == mc.options.keyCommand;
	}

	@SubscribeEvent
	public static void onTick(ClientTickEvent.Pre event) {
		if (!held) return;
		var mc = Minecraft.getInstance();
		// Stops at zero and pauses with the game.
		if (releaseIn > 0 && !mc.isPaused()) releaseIn--;
		// Every other key is released and its pending clicks drained.
		for (var key : mc.options.keyMappings)
			if (!stillWorks(mc, key)) {
				// Drained so presses queued while held do not fire once it ends.
				while (key.consumeClick()) {}
				key.setDown(false);
			}
		// Keeps the GUI, and with it the buffer layer, from being hidden.
		mc.options.hideGui = false;
		mc.getToasts().clear();
		if (mc.player != null) mc.player.setSprinting(false);
	}

	/** No movement while held. */
	@SubscribeEvent
	public static void onMovementInput(MovementInputUpdateEvent event) {
		if (!held) return;
		var input = event.getInput();
		input.leftImpulse = 0f;
		input.forwardImpulse = 0f;
		input.up = false;
		input.down = false;
		input.left = false;
		input.right = false;
		input.jumping = false;
		input.shiftKeyDown = false;
	}

	/**
	 * While held every GUI layer but the buffer is cancelled; the chat layer
	 * stays while the chat screen is open.
	 */
	@SubscribeEvent
	public static void onLayer(RenderGuiLayerEvent.Pre event) {
		if (!held || LAYER.equals(event.getName())) return;
		// The chat layer stays only while the chat screen itself is open.
		if (VanillaGuiLayers.CHAT.equals(event.getName()) && Minecraft.getInstance().screen instanceof ChatScreen) return;
		event.setCanceled(true);
	}

	/** No hand is drawn while held. */
	@SubscribeEvent
	public static void onHand(RenderHandEvent event) {
		if (held) event.setCanceled(true);
	}

	/** Scrolling does nothing while held. */
	@SubscribeEvent
	public static void onScroll(InputEvent.MouseScrollingEvent event) {
		if (held) event.setCanceled(true);
	}

	/** Attack, use and pick do nothing while held, without a swing. */
	@SubscribeEvent
	public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (!held) return;
		// Cancelled without a hand swing.
		event.setSwingHand(false);
		event.setCanceled(true);
	}
}
