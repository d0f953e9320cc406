package io.github.branelia.lantea.client.screen;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.dhd.DhdKeyPresses;
import io.github.branelia.lantea.core.dhd.DhdKeys;
import io.github.branelia.lantea.core.dial.ConnectionLog;
import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.dial.DhdLayout;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialGuide;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressNotes;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.item.AddressCardItem;
import io.github.branelia.lantea.item.GateAddressItem;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.DhdActionC2S;
import io.github.branelia.lantea.network.packet.DhdGuideC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * The DHD's dialling screen: the console with its keys and dome, the address bar
 * above it, and side panels for a held address card and a fitted memory crystal.
 *
 * <p>Key positions and the click zones both come from {@link DhdLayout}, so the
 * renderer and the hit test agree about where a key is.
 */
public class DhdScreen extends Screen {

	/** The console texture is drawn square in a 1024 px space centred on the origin. */
	private static final int CONSOLE_TEXTURE = 1024;
	/** The glyph atlas: one 128 px cell per symbol in an 8-column grid on a 1024x640 sheet. */
	private static final int GLYPH_CELL = 128;
	private static final int GLYPH_COLUMNS = 8;

	private static final int GLYPH_ATLAS_WIDTH = GLYPH_COLUMNS * GLYPH_CELL;
	private static final int GLYPH_ATLAS_HEIGHT = 640;
	/** Of which the glyph itself fills 96x96 — the rest is transparent margin. */
	private static final float GLYPH_BOX = 96f;
	/** The address bar art's own units; the slot positions are measured in them. */
	private static final float BAR_UNITS_WIDTH = 700f;
	private static final float BAR_UNITS_HEIGHT = 74f;
	private static final int BAR_TEXTURE_WIDTH = 1024;
	private static final int BAR_TEXTURE_HEIGHT = 108;
	/** Slots drawn on the bar, the point of origin's included. */
	private static final int BAR_SLOTS = 9;

	/** The dark groove of a carved glyph. */
	private static final float[] CARVED = {0.07f, 0.064f, 0.058f};
	/**
	 * The carved glyph's lit edge: drawn slightly offset under the dark groove, so
	 * the carving reads in depth instead of as a flat stroke on the stone.
	 */
	private static final float[] CARVED_EDGE = {0.46f, 0.43f, 0.38f};
	/** Tint of the resting origin glyph on a console without carved glyphs. */
	private static final float[] RESTING = {0.60f, 0.62f, 0.67f};

	/** The textures and colours of one console kind. */
	private record Theme(
			ResourceLocation console,
			@Nullable ResourceLocation carvedGlyphs, // null where the console has no carved glyphs (Pegasus)
			ResourceLocation glyphs,
			ResourceLocation domeGlow,
			ResourceLocation addressBar,
			ResourceLocation keyInner,
			ResourceLocation keyOuter,
			ResourceLocation button,
			ResourceLocation buttonHover,
			float[] typed,
			float[] guideKey,
			float[] guideGlyph,
			float[] origin,

			int border,
			int borderHover,
			int fill,
			int text,
			int textHover,
			int caption,
			int quiet) {}

	/** The Milky Way console. */
	private static final Theme MILKY_WAY = new Theme(
			texture("console"),
			texture("glyphs_carved"),
			texture("glyphs"),
			texture("dome_glow"),
			texture("address_bar"),
			texture("key_inner"),
			texture("key_outer"),
			texture("button"),
			texture("button_hover"),
			new float[] { 0.980f, 0.700f, 0.400f },
			new float[] { 0.28f, 0.40f, 0.62f },
			new float[] { 0.58f, 0.72f, 0.94f },
			new float[] { 0.62f, 0.50f, 0.33f },
			0xFF65553A, 0xFFA89070, 0xF0181714,
			0xFFC9B795, 0xFFE6D2A8,
			0xC9B99C, 0x8F8270);

	/** The Pegasus console, which has no carved glyphs. */
	private static final Theme PEGASUS = new Theme(
			texture("pegasus_console"),
			null,
			texture("pegasus_glyphs"),
			texture("pegasus_dome_glow"),
			texture("pegasus_address_bar"),
			texture("pegasus_key_inner"),
			texture("pegasus_key_outer"),
			texture("pegasus_button"),
			texture("pegasus_button_hover"),
			new float[] { 0.62f, 0.82f, 0.95f },
			new float[] { 0.30f, 0.44f, 0.64f },
			new float[] { 0.80f, 0.90f, 0.98f },
			new float[] { 0.50f, 0.60f, 0.72f },
			0xFF4A5868, 0xFF8FA6BE, 0xF00C1218,
			0xFFB4C4D4, 0xFFDDE6EE,
			0xB0BCC8, 0x7C8794);

	/** The point of origin's resting look, for consoles without carved glyphs. */
	private static final ResourceLocation RESTING_ORIGIN = texture("origin/resting");

	/** The address last chosen as a guide, kept across screens. */
	@Nullable
	private static GateAddress picked;
	// Whether `picked` was chosen in a screen rather than offered from outside it.
	private static boolean pickedHere;
	/** The guide in the gate's glyph set; null while a translation is pending. */
	@Nullable
	private static GateAddress guide;

	/** The device whose translation request is pending. */
	@Nullable
	private static BlockPos pendingFor;
	/** An address the server could not translate, and where: not offered again
	 *  there until {@link #refusedUntil}. */
	@Nullable
	private static GateAddress refused;
	@Nullable
	private static BlockPos refusedAt;
	private static long refusedUntil;
	private static final long REFUSED_MILLIS = 5000L;
	/**
	 * The fields above are static, shared by every DhdScreen and kept after it closes. The ones
	 * below belong to one screen.
	 */
	private final DhdBlockEntity dhd;
	private final Theme theme;
	private final DhdLayout layout;

	private int consoleX;
	private int consoleY;
	private int consoleSize;
	private int barX;
	private int barY;
	private int barWidth;
	private int barHeight;
	private int textY;

	@Nullable private Component notice;
	private long noticeUntil;
	private long domeFlashUntil;
	/** Whether the guide has been seeded from the held item or the clipboard yet. */
	private boolean opened;

	public DhdScreen(DhdBlockEntity dhd) {
		super(Component.translatable("lantea.dhd.title"));
		this.dhd = dhd;
		// Every kind other than PEGASUS uses the Milky Way theme.
		this.theme = dhd.kind() == GateKind.PEGASUS ? PEGASUS : MILKY_WAY;
		this.layout = DhdLayout.of(dhd.kind());
	}

	private static ResourceLocation texture(String name) {
		// tryBuild gives null for an invalid path. The themes are built when the class loads, so a
		// bad name fails there rather than at draw time.
		return Objects.requireNonNull(
				ResourceLocation.tryBuild("lantea", "textures/gui/dhd/" + name + ".png"));
	}

	@Override
	protected void init() {
		// The console shrinks to make room for the side panels when there are any,
		// rather than sliding behind them.
		consoleSize = Math.max(100, Math.min(Math.min(width - 20, (int) (((height - 64) / 1.12f))), 320));
		// consoleSize here lies between 100 and 320 and fits both the width less 20 and (height -
		// 64) / 1.12. For example, 854x480 gives min(834, 371, 320) = 320. Either side panel may
		// shrink it further.
		if (dhd.auxiliaryCrystals().contains(DhdCrystal.MEMORY) || !heldCardNotes().isEmpty()) {
			int room = width - 304; // room left beside both side panels
			// Shrink to the room left beside the panels, but not below 150 unless it was already
			// smaller. Width 500 leaves 196, so 320 becomes 196. Width 400 leaves 96, so the
			// console stays at 150.
			consoleSize = Math.min(consoleSize, Math.max(Math.min(consoleSize, MIN_CONSOLE_WITH_PANELS), room));
		}
		// The bar keeps its art's aspect at 1.12 times the console's width. The whole
		// group — bar, text, console, buttons — is centred together.
		barWidth = Math.min(width - 8, (int) (consoleSize * 1.12f));
		// Keeps the art's 700:74 proportion. A bar 358 px wide is round(358 * 74 / 700) = 38 px
		// tall.
		barHeight = Math.round(barWidth * BAR_UNITS_HEIGHT / BAR_UNITS_WIDTH);
		// The stack is bar, 4 px gap, 22 px of text, 4 px gap, console, 6 px gap and a 20 px
		// button row. A 38 px bar and a 320 px console give 414.
		int groupHeight = barHeight + 4 + 22 + 4 + consoleSize + 6 + 20;
		barX = (width - barWidth) / 2;
		// At least 4 px from the top, even when the group is taller than the screen.
		barY = Math.max(4, (height - groupHeight) / 2);
		textY = barY + barHeight + 4;
		consoleX = (width - consoleSize) / 2;
		// 26 is the 22 px text block plus its 4 px gap, as counted in groupHeight.
		consoleY = textY + 26;

		// The buttons under the console.
		int aid = consoleY + consoleSize + 6;
		// The button row sits 6 px under the console. The console's three buttons span x - 95 to x
		// + 95 around the centre, and the two buttons of other DHDs span x - 94 to x + 94.
		if (dhd.isConsole()) {
			// A console adds the shield button, so the other two are narrower.
			addRenderableWidget(new ConsoleButton(width / 2 - 95, aid, 80, 20, Component.translatable("lantea.dhd.paste"), b -> paste(true)));
			addRenderableWidget(new ConsoleButton(width / 2 - 13, aid, 50, 20, Component.translatable("lantea.dhd.clear"),
					b -> send(DhdActionC2S.of(dhd.getBlockPos(), DhdActionC2S.Action.CLEAR))));
			addRenderableWidget(new ConsoleButton(width / 2 + 39, aid, 56, 20, Component.translatable("lantea.dhd.shield"),
					b -> send(GateShieldView.press(dhd)), () -> GateShieldView.up(dhd)));
		} else {
			// Paste finds an address anywhere in the clipboard text.
			addRenderableWidget(new ConsoleButton(width / 2 - 94, aid, 90, 20, Component.translatable("lantea.dhd.paste"), b -> paste(true)));
			addRenderableWidget(new ConsoleButton(width / 2 + 4, aid, 90, 20, Component.translatable("lantea.dhd.clear"),
					b -> send(DhdActionC2S.of(dhd.getBlockPos(), DhdActionC2S.Action.CLEAR))));
			addImmersiveSwitch();
		}

		// Seed the guide once, not on every rebuild: a held gate address item
		// first, otherwise the clipboard, quietly.
		if (!opened) {
			// This flag stays set for the life of the screen because rebuildWidgets runs init
			// again, on a tick change or a switch press. Without it, each rebuild would seed again
			// from the held item or the clipboard and replace a guide just chosen from a panel.
			opened = true;
			// paste(false): an empty clipboard, or one with no address, shows no notice on
			// opening.
			heldGateAddress().ifPresentOrElse(this::choose, () -> paste(false));
		}
		// Both panels read consoleX and consoleSize, so they are built after the layout above.
		addCardEntries();
		addMemoryEntries();
	}

	/** A switch for the immersive DHD setting in the screen's corner. */
	private void addImmersiveSwitch() {
		Component label = CommonComponents.optionNameValue(
				Component.translatable("lantea.settings.immersive_dhd"),
				CommonComponents.optionStatus(LanteaClientConfig.immersiveDhd()));
		int w = font.width(label) + 14;
		addRenderableWidget(new ConsoleButton(width - w - 6, height - 26, w, 20, label,
				b -> {
					LanteaClientConfig.setImmersiveDhd(!LanteaClientConfig.immersiveDhd());
					// The label is made once per build, so rebuild to show the new setting.
					rebuildWidgets();
				}, LanteaClientConfig::immersiveDhd));
	}

	@Override
	public void tick() {
		// Rebuild when the memory crystal is fitted or removed, or what it shows changes.
		if (dhd.auxiliaryCrystals().contains(DhdCrystal.MEMORY) != memoryFitted
				|| !dhd.connectionLog().equals(shownLog)
				|| !dhd.memoryWorlds().equals(shownWorlds)) {
			// rebuildWidgets runs init, which calls addMemoryEntries and takes a fresh snapshot,
			// so each change causes a single rebuild.
			rebuildWidgets();
		}
	}

	/** The log the memory rows were built from. */
	private ConnectionLog shownLog = ConnectionLog.empty();
	/** The planet of each shown entry, by index; empty where there is none. */
	private List<String> shownWorlds = List.of();
	/** Planet names and where to draw them, under their memory rows. */
	private final List<WorldName> memoryNames = new ArrayList<>();

	private record WorldName(int x, int y, Component name) {}
	private boolean memoryFitted;
	/**
	 * -1 means no memory panel, and render draws its captions only when this is at least 0.
	 */
	private int memoryPanelX = -1, memoryPanelY;

	/**
	 * The memory crystal's connection log, right of the console: each row takes its
	 * address as the guide, and the button beside it redials that entry.
	 */
	private void addMemoryEntries() {
		// Reset the panel position and the snapshot before any early return. A panel that no
		// longer fits is then not drawn at stale coordinates, and tick does not see a difference
		// and rebuild on every tick.
		memoryPanelX = -1;
		memoryFitted = dhd.auxiliaryCrystals().contains(DhdCrystal.MEMORY);
		shownLog = dhd.connectionLog();
		shownWorlds = dhd.memoryWorlds();
		memoryNames.clear();
		if (!memoryFitted || minecraft == null || minecraft.level == null) return;
		// The panel is 136 px wide, or the space beside the console less 16, and is hidden below
		// 104. At width 400 the console is 150, consoleX is 125, and the panel is 109 px wide.
		int w = Math.min(MEMORY_PANEL_WIDTH, consoleX - 16);
		if (w < MIN_MEMORY_PANEL_WIDTH) return;
		int x = consoleX + consoleSize + 12;
		memoryPanelX = x;
		memoryPanelY = consoleY;
		long now = minecraft.level.getGameTime();
		var entries = shownLog.entries();
		int y = memoryPanelY + 14;
		for (int i = 0; i < entries.size(); i++) {
			var e = entries.get(i);
			// A row with a planet gets an extra line for its name.
			String world = i < shownWorlds.size() ? shownWorlds.get(i) : "";
			int rowHeight = 20 + (world.isEmpty() ? 0 : WORLD_LINE_HEIGHT);
			// The first row is always added, even when it runs past the bottom.
			if (i > 0 && y + rowHeight > height - 16) break; // stop at the bottom, but show at least one row
			// A copy of i, because the loop variable cannot be captured by the lambda.
			int index = i;
			if (!world.isEmpty())
				memoryNames.add(new WorldName(x + 2, y + 20 - 1, Component.translatable("lantea.planet." + world)));
			// The row shows the address within this gate's galaxy, but a click takes the logged
			// address itself. choose then decides whether it needs translating.
			var shown = e.address().within(dhd.galaxySymbol());
			Component label = Component.literal(e.outgoing() ? "\u2191 " : "\u2193 ").append(AddressComponents.glyphs(shown));
			// The row is 42 px narrower than the panel, leaving a 2 px gap before the 40 px redial
			// button at x + w - 40.
			var row = new AddressRowButton(x, y, w - REDIAL_WIDTH - 2, e.address(), label, b -> choose(e.address()));
			// The tooltip gives the direction, the full address and how long ago.
			row.setTooltip(Tooltip.create(Component.empty()
					.append(Component.translatable(e.outgoing()
							? "lantea.dhd.memory.outgoing" : "lantea.dhd.memory.incoming",
							AddressComponents.shown(e.address())))
					.append("\n").append(when(e, now))));
			addRenderableWidget(row);
			addRenderableWidget(new ConsoleButton(x + w - REDIAL_WIDTH, y, REDIAL_WIDTH, 18,
					Component.translatable("lantea.dhd.memory.redial"), b -> {
				// A redial replaces any guide.
				guide = null;
				// Clearing picked makes pickedInScreen false, and it stops offerGuide from
				// ignoring a later offer of the same address.
				picked = null;
				// The server gets the row's index in the log, not its address. This is why the
				// rows are rebuilt whenever the log changes.
				send(DhdActionC2S.redial(dhd.getBlockPos(), index));
			}));
			y += rowHeight;
		}
	}

	private static final int WORLD_LINE_HEIGHT = 10;

	private static final int MEMORY_PANEL_WIDTH = 136;

	private static final int REDIAL_WIDTH = 40;

	private static final int MIN_MEMORY_PANEL_WIDTH = 104;

	private static final int MIN_CARD_PANEL_WIDTH = 80;

	private static final int MIN_CONSOLE_WITH_PANELS = 150;

	/** How many minutes ago an entry was made, or "long ago" when it has no time. */
	private static Component when(ConnectionLog.Entry e, long now) {
		// A time of zero or less means none was recorded.
		if (e.gameTime() <= 0) return Component.translatable("lantea.dhd.memory.long_ago");
		// 1200 game ticks make a minute, so 3600 ticks ago shows 3. A time ahead of now shows 0,
		// not a negative number.
		return Component.translatable("lantea.dhd.memory.ago", Math.max(0, (now - e.gameTime()) / 1200));
	}

	private int cardPanelX = -1, cardPanelY;

	/**
	 * The held address card's entries, left of the console: each is one button that
	 * takes its address as the guide.
	 */
	private void addCardEntries() {
		cardPanelX = -1;
		var notes = heldCardNotes();
		// Same rule as the memory panel: 110 px, or the space beside the console less 16, and
		// hidden below 80.
		int w = Math.min(CARD_PANEL_WIDTH, consoleX - 16);
		if (notes.isEmpty() || w < MIN_CARD_PANEL_WIDTH) return;
		int x = consoleX - w - 12;
		cardPanelX = x;
		cardPanelY = consoleY;
		// Only as many rows as fit below the panel top, with a 16 px margin, and always at least
		// one. At height 480 with the panel at y 100 that is (480 - 100 - 16) / 20 = 18 rows.
		// Later notes are not shown.
		int rows = Math.min(notes.size(), Math.max(1, (height - cardPanelY - 16) / CARD_ROW_HEIGHT));
		for (int i = 0; i < rows; i++) {
			var entry = notes.entries().get(i);
			// An entry without a label shows its glyphs.
			Component label = entry.label().isEmpty()
					? AddressComponents.glyphs(entry.address()) : Component.literal(entry.label());
			addRenderableWidget(new AddressRowButton(x, cardPanelY + 14 + i * CARD_ROW_HEIGHT, w,
					entry.address(), label, b -> choose(entry.address())));
		}
	}

	private static final int CARD_PANEL_WIDTH = 110;

	private static final int CARD_ROW_HEIGHT = 20;

	/** The notes of an address card held in either hand, or none. */
	private AddressNotes heldCardNotes() {
		// The main hand is checked before the off hand. A card with no notes is passed over, so a
		// card in the other hand can still be used.
		if (minecraft == null || minecraft.player == null) return AddressNotes.empty();
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack held = minecraft.player.getItemInHand(hand);
			if (held.getItem() instanceof AddressCardItem && !AddressCardItem.notes(held).isEmpty())
				return AddressCardItem.notes(held);
		}
		return AddressNotes.empty();
	}

	/** The address of a gate address item held in either hand, if any. */
	private Optional<GateAddress> heldGateAddress() {
		if (minecraft == null || minecraft.player == null) return Optional.empty();
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack held = minecraft.player.getItemInHand(hand);
			if (held.getItem() instanceof GateAddressItem && GateAddressItem.address(held).isPresent())
				return GateAddressItem.address(held);
		}
		return Optional.empty();
	}

	/**
	 * Take an address as the guide: directly where it uses this console's glyph set,
	 * otherwise after asking the server to translate it.
	 */
	private void choose(GateAddress address) {
		picked = address;
		pickedHere = true;
		notice = null;
		if (address.glyphSet().equals(dhd.buffer().glyphSet())) {
			guide = address;
			// Clearing pendingFor makes receiveTranslation drop any late reply to an earlier
			// request.
			pendingFor = null;
		} else {
			guide = null;
			pendingFor = dhd.getBlockPos();
			LanteaNetwork.sendToServer(new DhdGuideC2S(dhd.getBlockPos(), AddressCodec.format(address)));
		}
	}

	/** True while a translation for this device is pending. */
	public static boolean awaitsTranslation(DhdBlockEntity dhd) {
		return picked != null && dhd.getBlockPos().equals(pendingFor);
	}

	/** The position of the device this screen drives. */
	public BlockPos devicePos() {
		return dhd.getBlockPos();
	}

	/** The guide in this device's galaxy, or null when it does not fit the device's glyph set. */
	@Nullable
	public static GateAddress guideFor(DhdBlockEntity dhd) {
		return guideFits(dhd) ? guide.within(dhd.galaxySymbol()) : null;
	}

	/** Whether the guide uses the device's glyph set. */
	private static boolean guideFits(DhdBlockEntity dhd) {
		return guide != null && guide.glyphSet().equals(dhd.buffer().glyphSet());
	}

	/**
	 * Offer an address from outside the screen, as {@link #choose} does, but not
	 * counted as chosen in a screen. Ignored when the address is already the pick
	 * for this device, or was refused here a moment ago.
	 */
	public static void offerGuide(DhdBlockEntity dhd, GateAddress address) {
		// An offer of the current pick is ignored only while its guide fits this device or its
		// translation for this device is still pending. For any other device it is translated
		// again.
		if (address.equals(picked) && (guideFits(dhd) || dhd.getBlockPos().equals(pendingFor))) return;
		// Suppressed only for the same address at the same device, and only until refusedUntil.
		if (address.equals(refused) && dhd.getBlockPos().equals(refusedAt)
				&& Util.getMillis() < refusedUntil) return;
		picked = address;
		pickedHere = false;
		if (address.glyphSet().equals(dhd.buffer().glyphSet())) {
			guide = address;
			pendingFor = null;
		} else {
			guide = null;
			pendingFor = dhd.getBlockPos();
			LanteaNetwork.sendToServer(new DhdGuideC2S(dhd.getBlockPos(), AddressCodec.format(address)));
		}
	}

	/** Whether the current pick was made in a screen. */
	public static boolean pickedInScreen() {
		// pickedHere is not reset when picked is cleared, so picked is checked as well.
		return pickedHere && picked != null;
	}

	/** The guide was used by a dial: forget it. */
	public static void guideDialed() {
		// Clearing picked also makes receiveTranslation ignore a reply still on its way.
		guide = null;
		picked = null;
	}

	/**
	 * The server's translation of a pending guide, accepted only for the device that
	 * asked. A refusal is remembered for a few seconds and shown on that device's
	 * screen if it is open.
	 */
	public static void receiveTranslation(BlockPos pos, @Nullable GateAddress translated) {
		// The reply is ignored when nothing is picked, or when it comes from a device other than
		// the one last asked. A newer choice or a dial therefore wins over a reply still in
		// flight.
		if (picked == null || !pos.equals(pendingFor)) return;
		pendingFor = null;
		if (translated == null) {
			// Remember the refusal so that offerGuide does not ask the server again at once for
			// the same address at this device.
			refused = picked;
			refusedAt = pos;
			refusedUntil = Util.getMillis() + REFUSED_MILLIS;
			picked = null;
			if (Minecraft.getInstance().screen instanceof DhdScreen screen
					&& screen.dhd.getBlockPos().equals(pos)) {
				screen.notice = Component.translatable(DialFailure.UNKNOWN_ADDRESS.translationKey());
				screen.noticeUntil = Util.getMillis() + 2500;
			}
			return;
		}
		// picked keeps the address as chosen, not its translation, so rows comparing against
		// picked still outline the chosen entry.
		guide = translated;
	}

	/** Take the address in the clipboard as the guide; optionally say so when there is none. */
	private void paste(boolean announceFailure) {
		if (minecraft == null) return;
		var address = AddressCodec.find(minecraft.keyboardHandler.getClipboard());
		if (address.isPresent()) {
			choose(address.get());
		} else if (announceFailure) {
			notice = Component.translatable("lantea.dhd.guide.invalid");
			noticeUntil = Util.getMillis() + 2500;
		}
	}

	/** An address row, outlined while its address is the current pick. */
	private final class AddressRowButton extends Button {
		private final GateAddress address;

		AddressRowButton(int x, int y, int width, GateAddress address, Component label, OnPress onPress) {
			super(x, y, width, 18, label, onPress, DEFAULT_NARRATION);
			this.address = address;
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			// The outline compares against picked, the address as chosen, not against the
			// translated guide.
			boolean chosen = address.equals(picked);
			drawPlate(graphics, isHoveredOrFocused() ? theme.buttonHover() : theme.button(), getX(), getY(), width, height);
			if (chosen) graphics.renderOutline(getX(), getY(), width, height, CHOSEN_BORDER);
			int c = chosen ? CHOSEN_TEXT :
					(isHoveredOrFocused() ? theme.textHover() : theme.text());
			graphics.drawString(font, getMessage(), getX() + 5, getY() + (height - 8) / 2, c, false);
		}
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		renderBackground(graphics, mouseX, mouseY, partialTick);
		List<Integer> typed = dhd.buffer().keys();
		GateAddress target = target();
		DialGuide next = target == null ? null : DialGuide.next(target, typed);
		// The pulse swings between 0.2 and 1.0, one cycle every 2π × 240 ≈ 1508 ms.
		float pulse = 0.6f + 0.4f * (float) Math.sin(Util.getMillis() / 240.0);
		int hovered = symbolAt(mouseX, mouseY);

		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();

		// The stone plate first, then the keys over it.
		drawConsoleLayer(graphics, theme.console(), 0, null, 1.0f, false);
		for (int s = 0; s < layout.symbols(); s++) {
			// Only the point of origin's glyph is drawn onto the resting stone here. Any key may
			// then get a highlight over it.
			if (s == dhd.buffer().glyphSet().pointOfOrigin()) {
				if (theme.carvedGlyphs() != null) {
					// The carved origin: the pale edge offset down-right under the dark
					// groove, so it reads as cut into the stone.
					float edge = 0.9f * consoleSize / (float) DhdLayout.SIZE;
					drawKeyGlyph(graphics, s, theme.carvedGlyphs(), CARVED_EDGE, 0.55f, false, edge, edge);
					drawKeyGlyph(graphics, s, theme.carvedGlyphs(), CARVED, 0.92f, false, 0, 0);
				} else {
					drawKeyGlyph(graphics, s, RESTING_ORIGIN, RESTING, 1.0f, false);
				}
			}
			boolean inner = layout.onInnerRing(s);
			ResourceLocation plate = inner ? theme.keyInner() : theme.keyOuter();
			float spin = (float) layout.keyRotationDegrees(s);
			// A typed key's highlight takes precedence over the guide's, which takes precedence
			// over hover.
			if (typed.contains(s)) {
				drawConsoleLayer(graphics, plate, spin, theme.typed(), 0.42f, true);
				drawKeyGlyph(graphics, s, theme.glyphs(), theme.typed(), 1.0f, true);
			} else if (next instanceof DialGuide.Press press && press.symbol() == s) {
				drawConsoleLayer(graphics, plate, spin, theme.guideKey(), 0.5f * pulse, false);
				drawKeyGlyph(graphics, s, theme.glyphs(), theme.guideGlyph(), 0.95f * pulse, true);
			} else if (hovered == s) {
				drawConsoleLayer(graphics, plate, spin, theme.typed(), 0.18f, true);
			}
		}
		// The dome flashes when clicked, pulses when the guide says to dial, and
		// glows faintly under the cursor (-2 is the dome).
		if (Util.getMillis() < domeFlashUntil) {
			drawConsoleLayer(graphics, theme.domeGlow(), 0, theme.typed(), 0.9f, true);
		} else if (next == DialGuide.DIAL) {
			drawConsoleLayer(graphics, theme.domeGlow(), 0, theme.guideGlyph(), 0.7f * pulse, true);
		} else if (hovered == DhdLayout.DOME) {
			drawConsoleLayer(graphics, theme.domeGlow(), 0, theme.typed(), 0.18f, true);
		}

		drawAddressBar(graphics, next, pulse);
		drawText(graphics, next);

		if (cardPanelX >= 0) graphics.drawString(font, Component.translatable("lantea.dhd.card"), cardPanelX,
				cardPanelY, theme.caption(), false);
		if (memoryPanelX >= 0) {
			graphics.drawString(font, Component.translatable("lantea.dhd.memory"), memoryPanelX, memoryPanelY,
					theme.caption(), false);
			if (shownLog.isEmpty()) graphics.drawString(font, Component.translatable("lantea.dhd.memory.empty"),
					memoryPanelX, memoryPanelY + 16, theme.quiet(), false);
			for (var w : memoryNames)
				graphics.drawString(font, w.name(), w.x(), w.y(), theme.caption(), false);
		}

		// Widgets are drawn here, after the console and panels, so they sit on top.
		for (Renderable widget : renderables) widget.render(graphics, mouseX, mouseY, partialTick);

		// A hovered key names its glyph and number, when numbers are shown.
		if (hovered >= 0 && hovered < layout.symbols() && AddressComponents.numbersShown()) {
			GlyphSet glyphs = dhd.buffer().glyphSet();
			Component tip = Component.translatable(AddressComponents.glyphKey(glyphs, hovered))
					.append(" ").append(AddressComponents.numbers(List.of(hovered)));
			graphics.renderTooltip(font, tip, mouseX, mouseY);
		}
	}

	/**
	 * A console-styled button, optionally LIT: while lit, it is outlined and its
	 * text brightened.
	 */
	private final class ConsoleButton extends Button {
		private final BooleanSupplier lit;

		ConsoleButton(int x, int y, int width, int height, Component label, OnPress onPress) {
			this(x, y, width, height, label, onPress, () -> false);
		}

		ConsoleButton(int x, int y, int width, int height, Component label, OnPress onPress, BooleanSupplier lit) {
			super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
			this.lit = lit;
		}

		@Override
		public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			boolean on = lit.getAsBoolean();
			drawPlate(graphics, isHoveredOrFocused() ? theme.buttonHover() : theme.button(), getX(), getY(), width, height);
			if (on) graphics.renderOutline(getX(), getY(), width, height, CHOSEN_BORDER);
			graphics.drawCenteredString(font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2,
					on ? CHOSEN_TEXT : (isHoveredOrFocused() ? theme.textHover() : theme.text()));
		}
	}

	/**
	 * Nine-slice blit of a {@link #PLATE_WIDTH}x{@link #PLATE_HEIGHT} plate texture:
	 * its 16 px source corners are drawn at most {@link #PLATE_EDGE} px wide, and
	 * the edges and centre stretch to fill the rest.
	 */
	private static final int PLATE_WIDTH = 256, PLATE_HEIGHT = 80, PLATE_CORNER = 16, PLATE_EDGE = 4;

	private static final int CHOSEN_BORDER = 0xFF6F86A8;
	private static final int CHOSEN_TEXT = 0xFFB9CBE2;
	private static final int WARNING = 0xD9A27E;

	private static void drawPlate(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height) {
		// Corners are at most 4 px, or half the shorter side, so opposite corners never overlap.
		// An 18 px row gets 4 px corners.
		int edge = Math.min(PLATE_EDGE, Math.min(width, height) / 2);
		int[] dx = { x, x + edge, x + width - edge, x + width };
		int[] dy = { y, y + edge, y + height - edge, y + height };
		// Source cuts fall at 0, 16, 240 and 256 across, and 0, 16, 64 and 80 down.
		int[] sx = { 0, PLATE_CORNER, PLATE_WIDTH - PLATE_CORNER, PLATE_WIDTH };
		int[] sy = { 0, PLATE_CORNER, PLATE_HEIGHT - PLATE_CORNER, PLATE_HEIGHT };
		RenderSystem.enableBlend();
		for (int col = 0; col < 3; col++)
			for (int row = 0; row < 3; row++)
				graphics.blit(texture, dx[col], dy[row], dx[col + 1] - dx[col], dy[row + 1] - dy[row],
						sx[col], sy[row], sx[col + 1] - sx[col], sy[row + 1] - sy[row], PLATE_WIDTH, PLATE_HEIGHT);
	}

	/** One 1024 px console layer scaled onto the console, rotated about its centre. */
	private void drawConsoleLayer(GuiGraphics graphics, ResourceLocation texture, float degrees, @Nullable float[] tint, float alpha, boolean additive) {
		PoseStack pose = graphics.pose();
		pose.pushPose();
		// Translate to the centre, rotate, then scale, so the texture drawn at -512 turns about
		// the console's centre. A 320 px console scales by 320 / 1024 = 0.3125.
		pose.translate(consoleX + consoleSize / 2f, consoleY + consoleSize / 2f, 0);
		pose.mulPose(Axis.ZP.rotationDegrees(degrees));
		pose.scale(consoleSize / (float) CONSOLE_TEXTURE, consoleSize / (float) CONSOLE_TEXTURE, 1);
		// Without a tint only alpha and the blend mode apply.
		tint(graphics, tint == null ? new float[] {1, 1, 1} : tint, alpha, additive);
		graphics.blit(texture, -CONSOLE_TEXTURE / 2, -CONSOLE_TEXTURE / 2, CONSOLE_TEXTURE, CONSOLE_TEXTURE,
				0, 0, CONSOLE_TEXTURE, CONSOLE_TEXTURE, CONSOLE_TEXTURE, CONSOLE_TEXTURE);
		// Colour and blend are reset so later draws are not tinted.
		untint(graphics);
		pose.popPose();
	}

	/**
	 * The point of origin is drawn from its own texture, chosen by the device's
	 * origin and by the look the atlas stands for. Null for any other symbol.
	 */
	@Nullable
	private ResourceLocation originGlyph(ResourceLocation atlas, int symbol) {
		if (symbol != dhd.buffer().glyphSet().pointOfOrigin()) return null;
		// Pegasus uses "_pegasus_resting" for the resting atlas and "_pegasus" otherwise. Milky
		// Way uses "_carved" for its carved atlas and no suffix otherwise.
		String look = theme == PEGASUS
				? (atlas.equals(RESTING_ORIGIN) ? "_pegasus_resting" : "_pegasus")
				: (atlas.equals(theme.carvedGlyphs()) ? "_carved" : "");
		return texture("origin/" + dhd.origin().id() + look);
	}

	/** A glyph on its key, unshifted. */
	private void drawKeyGlyph(GuiGraphics graphics, int symbol, ResourceLocation atlas, float[] colour, float alpha, boolean additive) {
		drawKeyGlyph(graphics, symbol, atlas, colour, alpha, additive, 0, 0);
	}

	/** Shift in px, applied after the glyph's radial placement — used to lay the
	 *  pale edge slightly down-right of the dark fill drawn over it. */
	private void drawKeyGlyph(GuiGraphics graphics, int symbol, ResourceLocation atlas,
			float[] colour, float alpha, boolean additive, float shiftX, float shiftY) {
		// Layout radii and sizes are in a 600-unit console, so a 300 px console scales them by
		// 0.5.
		float scale = consoleSize / (float) DhdLayout.SIZE;
		double angle = layout.angle(symbol);
		double radius = layout.radius(symbol) * scale;
		// Screen y points down, so a growing angle turns clockwise.
		float centreX = consoleX + consoleSize / 2f + (float) (radius * Math.cos(angle)) + shiftX;
		float centreY = consoleY + consoleSize / 2f + (float) (radius * Math.sin(angle)) + shiftY;
		// Rotated a quarter turn past its angle, so every glyph faces the same way relative to the dome.
		drawGlyph(graphics, atlas, symbol, centreX, centreY,
				(float) layout.glyphSize(symbol) * scale, (float) (angle + Math.PI / 2), colour, alpha, additive);
	}

	/**
	 * Draw one symbol's glyph so that its {@link #GLYPH_BOX} drawing fills a
	 * {@code size}-pixel box centred at {@code (centreX, centreY)}, rotated by
	 * {@code radians}. Shared by the key ring and the bar.
	 */
	private void drawGlyph(GuiGraphics graphics, ResourceLocation atlas, int symbol, float centreX, float centreY,
	                       float size, float radians, float[] colour, float alpha, boolean additive) {
		PoseStack pose = graphics.pose();
		pose.pushPose();
		pose.translate(centreX, centreY, 0);
		pose.mulPose(Axis.ZP.rotation(radians));
		// Map the 96x96 drawing box onto a {@code size} box.
		float scale = size * GLYPH_CELL / GLYPH_BOX;
		pose.scale(scale / GLYPH_CELL, scale / GLYPH_CELL, 1);
		tint(graphics, colour, alpha, additive);
		// The point of origin has its own texture; every other symbol is a cell of the atlas.
		ResourceLocation origin = originGlyph(atlas, symbol);
		if (origin != null) graphics.blit(origin, -GLYPH_CELL / 2, -GLYPH_CELL / 2,
				GLYPH_CELL, GLYPH_CELL, 0, 0, GLYPH_CELL, GLYPH_CELL, GLYPH_CELL, GLYPH_CELL);
		else graphics.blit(atlas, -GLYPH_CELL / 2, -GLYPH_CELL / 2, GLYPH_CELL, GLYPH_CELL,
				(symbol % GLYPH_COLUMNS) * GLYPH_CELL, (symbol / GLYPH_COLUMNS) * GLYPH_CELL,
				GLYPH_CELL, GLYPH_CELL, GLYPH_ATLAS_WIDTH, GLYPH_ATLAS_HEIGHT);
		untint(graphics);
		pose.popPose();
	}

	/**
	 * The address bar above the console, unrotated: the typed symbols, the guide's
	 * coming symbols, and the point of origin in the slot after the address.
	 */
	private void drawAddressBar(GuiGraphics graphics, @Nullable DialGuide next, float pulse) {
		graphics.blit(theme.addressBar(), barX, barY, barWidth, barHeight,
				0, 0, BAR_TEXTURE_WIDTH, BAR_TEXTURE_HEIGHT, BAR_TEXTURE_WIDTH, BAR_TEXTURE_HEIGHT);
		// Slots are placed in the art's own units, scaled to the bar's width.
		float scale = barWidth / BAR_UNITS_WIDTH;

		List<Integer> typed = dhd.buffer().symbols();
		// On a mismatch the guide's glyphs are left off the bar.
		GateAddress target = next == DialGuide.MISMATCH ? null : target();
		// The origin takes the slot after the longer of the typed symbols and the guide, never before slot 6.
		int origin = Math.max(6, Math.max(typed.size(), target == null ? 0 : target.symbols().size()));
		for (int slot = 0; slot < BAR_SLOTS; slot++) {
			// Slot centres are 74 units apart from 54, at height 38. Slot 8 is at 646 of the art's
			// 700 units.
			float slotX = barX + (54 + slot * 74) * scale;
			float slotY = barY + 38 * scale;
			float size = 42 * scale;
			if (slot == origin) {
				int sym = dhd.buffer().glyphSet().pointOfOrigin();
				// The origin is lit once typed, pulses when the guide says to press it, and
				// otherwise rests dimmed at 0.55 without additive blending.
				if (dhd.buffer().origin()) {
					drawGlyph(graphics, theme.glyphs(), sym, slotX, slotY, size, 0, theme.typed(), 1.0f, true);
				} else if (next instanceof DialGuide.Press press && press.symbol() == sym) {
					drawGlyph(graphics, theme.glyphs(), sym, slotX, slotY, size, 0, theme.guideGlyph(), 0.85f * pulse, true);
				} else {
					drawGlyph(graphics, theme.glyphs(), sym, slotX, slotY, size, 0, theme.origin(), 0.55f, false);
				}
			} else if (slot < typed.size()) {
				drawGlyph(graphics, theme.glyphs(), typed.get(slot), slotX, slotY, size, 0, theme.typed(), 1.0f, true);
			} else if (target != null && slot < origin) {
				// The next slot to press pulses, and later guide slots stay faint.
				float alpha = slot == typed.size() ? 0.85f * pulse : 0.35f;
				drawGlyph(graphics, theme.glyphs(), target.symbols().get(slot), slotX, slotY, size, 0, theme.guideGlyph(), alpha, true);
			}
		}
	}

	private void drawText(GuiGraphics graphics, @Nullable DialGuide next) {
		String link = dhd.gateLabel();
		// The gate's label shown as an address where it holds one, otherwise as it is.
		Component linkName = link.isEmpty() ? Component.translatable("lantea.dhd.link.no_gate_in_range")
				: Component.translatable("lantea.dhd.this_gate",
						AddressCodec.find(link).<Component>map(AddressComponents::of)
								.orElse(Component.literal(link)));
		// This colour is used when no gate is in range.
		graphics.drawCenteredString(font, linkName, width / 2, textY,
				link.isEmpty() ? ConsoleLook.NO_GATE : theme.caption());

		Component status;
		int colour;
		// A timed notice replaces the guide status until it expires.
		if (notice != null && Util.getMillis() < noticeUntil) {
			status = notice;
			colour = WARNING;
		} else if (next == null) {
			status = Component.translatable("lantea.dhd.guide.none");
			colour = theme.quiet();
		} else if (next == DialGuide.MISMATCH) {
			status = Component.translatable("lantea.dhd.guide.mismatch");
			colour = WARNING;
		} else if (next == DialGuide.DIAL) {
			status = Component.translatable("lantea.dhd.guide.dial");
			colour = ConsoleLook.READY;
		} else {
			status = Component.translatable("lantea.dhd.guide.follow");
			colour = ConsoleLook.FOLLOW;
		}
		graphics.drawCenteredString(font, status, width / 2, textY + 12, colour);
	}

	private static void tint(GuiGraphics graphics, float[] colour, float alpha, boolean additive) {
		RenderSystem.enableBlend();
		// Additive blending adds the colour scaled by alpha, so lit layers only brighten what is
		// under them.
		if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		else RenderSystem.defaultBlendFunc();
		graphics.setColor(colour[0], colour[1], colour[2], alpha);
	}

	private static void untint(GuiGraphics graphics) {
		graphics.setColor(1, 1, 1, 1);
		RenderSystem.defaultBlendFunc();
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Widgets get the click first, so a button overlapping the console takes it.
		if (super.mouseClicked(mouseX, mouseY, button)) return true;
		// Only the left button presses keys.
		if (button != 0) return false;

		int symbol = symbolAt(mouseX, mouseY);
		if (symbol == DhdLayout.DOME) { // the dome
			domeFlashUntil = Util.getMillis() + 600;
			// Dialling a completed guide uses it up.
			if (guide != null && DialGuide.next(target(), dhd.buffer().keys()) == DialGuide.DIAL) {
				guide = null;
				picked = null;
			}
			send(DhdActionC2S.of(dhd.getBlockPos(), DhdActionC2S.Action.ACTIVATE));
			// Record the dome press locally as well.
			if (dhd.getLevel() != null)
				DhdKeyPresses.press(dhd.getBlockPos().asLong(), DhdKeys.DOME, dhd.getLevel().getGameTime());
			return true;
		}
		if (symbol >= 0) {
			send(DhdActionC2S.press(dhd.getBlockPos(), symbol));
			return true;
		}
		return false;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// The paste shortcut takes an address from the clipboard.
		if (Screen.isPaste(keyCode)) {
			paste(true);
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Nullable
	private GateAddress target() {
		return guideFor(dhd);
	}

	/** The symbol under a screen point, measured in the console's 600-unit space. */
	private int symbolAt(double mouseX, double mouseY) {
		// This inverts the console scale. With a 320 px console, a point 160 px right of consoleX
		// is at 300, the centre.
		double x = (mouseX - consoleX) * DhdLayout.SIZE / consoleSize;
		double y = (mouseY - consoleY) * DhdLayout.SIZE / consoleSize;
		return layout.symbolAt(x, y);
	}

	private void send(DhdActionC2S action) {
		LanteaNetwork.sendToServer(action);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while this screen is open.
		return false;
	}
}
