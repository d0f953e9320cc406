/*
 * Builds and draws a heads-up pane for the puddle jumper in the shared left-hand column,
 * rebuilding its rows on every render call. render() picks a source (the ridden jumper, or the
 * last report the remote received through remoteSeen()) and fills a list of Row objects through
 * helper methods; pane() then sums their heights, places the glass and draws each row below the
 * last. Static fields hold state between frames: the saved show-keys choice, loaded once from a
 * properties file; the latest remote report and its game-time stamp; and the cached result of a
 * gate scan that runs at most once every 20 ticks.
 */
package io.github.branelia.lantea.client.jumper;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.branelia.lantea.block.JumperPadBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.client.LeftPane;
import io.github.branelia.lantea.client.PowerNodeOverlay;
import io.github.branelia.lantea.client.ZpmHubOverlay;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.core.jumper.JumperCrystal;
import io.github.branelia.lantea.core.jumper.JumperRemote;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.item.JumperRemoteItem;
import io.github.branelia.lantea.jumper.JumperNames;
import io.github.branelia.lantea.jumper.JumperNetwork;
import io.github.branelia.lantea.jumper.PuddleJumper;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The flying instruments: one pane of glass drawn in the left-hand column,
 * fading to the right. It shows speed, altitude and heading, the fly-to
 * targets, the jumper's own systems as words, its crystals, the nearest gate
 * in reach and the key reference. Holding the remote, it shows what the
 * remote last reported of its jumper instead.
 */
public final class JumperHud {
    /**
     * Text scales: labels are drawn at half size and values at three quarters, and x offsets given
     * to text() are in unscaled screen pixels.
     */
    private static final float LABEL_SCALE = 0.50F;
    private static final float VALUE_SCALE = 0.75F;

    /**
     * Colours are ARGB; the glass alpha byte (0x2A) is also what glass() steps down to build its
     * fade.
     */
    private static final int GLASS      = 0x2A0A1826;
    private static final int GLASS_EDGE = 0x22FFFFFF;
    private static final int LABEL      = 0x99D6EEFF;
    private static final int VALUE      = 0xEEFFFFFF;
    private static final int KEY        = 0xFFFFC266;
    private static final int WARN       = 0xFFFF6A5A;
    private static final int DIM        = 0x55D6EEFF;

    /**
     * Pane width in pixels, used both to place the pane and to size the glass behind it.
     */
    private static final int WIDTH = 116;
    /**
     * Row heights in pixels: LINE for label and value rows, KEY_LINE for the smaller key-reference
     * rows, GAP for the padding around the pane.
     */
    private static final float LINE = 7.0F;
    private static final float KEY_SCALE = 0.60F;
    private static final float KEY_LINE = 6.0F;
    private static final float GAP = 4.0F;

    /** Chunks scanned around the jumper for a gate, and how often, in ticks. */
    private static final int GATE_CHUNKS = (int) Math.ceil(96.0 / 16.0);
    /**
     * With GATE_CHUNKS at 6, each scan covers a 13 by 13 square of chunks centred on the jumper's
     * chunk, and lookForGate() then keeps only controllers within 96 blocks.
     */
    private static final int GATE_EVERY = 20;

    /** Compass points, clockwise from north. */
    private static final String[] COMPASS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /** A remote report older than this many ticks is no longer shown. */
    private static final int REPORT_STALE = 30;

    /** Whether the key reference is shown; kept in the config folder. */
    private static boolean keysShown = true;
    /**
     * Set on the first load() so that the file is read at most once, even when the read fails.
     */
    private static boolean loaded;
    /**
     * The latest remote report and the game time it arrived; remote() shows it only while it is at
     * most REPORT_STALE ticks old.
     */
    private static JumperNetwork.RemoteS2C report;
    private static long reportAt = Long.MIN_VALUE;

    /**
     * Cached result of lookForGate(): the time of the last scan, the distance to the nearest
     * controller (-1 when none was found) and whether its horizon was open.
     */
    private static long gateCheckedAt = Long.MIN_VALUE;
    private static double gateDistance = -1.0;
    private static boolean gateOpen;

    private JumperHud() {}

    /**
     * Calls load() first so that the flip starts from the saved choice rather than the default.
     * The file is rewritten with only the "keys" entry; a write failure is swallowed, so the new
     * choice still holds in memory for this session.
     */
    static void toggleKeys() {
        load();
        keysShown = !keysShown;
        Properties saved = new Properties();
        saved.setProperty("keys", Boolean.toString(keysShown));
        try (Writer out = Files.newBufferedWriter(file())) {
            saved.store(out, "Puddle Jumper HUD");
        } catch (IOException ignored) {}
    }

    /**
     * Draws the pane for anyone riding a jumper (the full instruments for the
     * pilot's seat), or for a player holding the remote.
     */
    public static void render(GuiGraphics g, DeltaTracker delta) {
        // Nothing is drawn while the GUI is hidden, while any screen is open, or before a player
        // exists.
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        int screenH = g.guiHeight();
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (minecraft.options.hideGui || minecraft.screen != null || player == null) return;
        load();

        List<Row> rows = new ArrayList<>();
        // The sight is drawn only for the controlling passenger, and only when the camera is not
        // in first person.
        boolean sight = player.getVehicle() instanceof PuddleJumper flown
                && flown.getControllingPassenger() == player
                && !minecraft.options.getCameraType().isFirstPerson();
        if (player.getVehicle() instanceof PuddleJumper jumper) {
            flight(rows, jumper, partialTick);
            // Other riders see only the flight or docked rows; the targets, systems, crystals,
            // gate and key rows appear for seat 0 alone.
            if (jumper.sitter(0) == player) {
                targets(rows);
                systems(rows, jumper);
                if (LanteaClientConfig.jumperPaneCrystals()) crystals(rows, jumper);
                gate(rows, jumper);
                keys(rows);
            }
        } else if (ZpmHubOverlay.shown(minecraft) || PowerNodeOverlay.shown(minecraft) || !remote(rows, player)) {
            return;
        }
        g.drawManaged(() -> {
            pane(g, minecraft.font, rows, screenH);
            if (sight) JumperSight.draw(g);
        });
    }

    /** Lays the rows out on glass in the shared left-hand column. */
    private static void pane(GuiGraphics g, Font font, List<Row> rows, int screenH) {
        // Total height is the row heights plus two gaps of padding. Drawing starts 1.5 gaps below
        // the top, so 6 pixels of padding sit above the rows and 2 below.
        float height = GAP * 2;
        for (Row row : rows) height += row.height();
        float[] at = LeftPane.place(14, GAP * 2, WIDTH, height, screenH);
        float left = at[0], top = at[1];
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        LeftPane.take();
        // The glass starts 6 pixels left of the text column, which gives the text a margin inside
        // the rounded left edge.
        glass(g, (int) left - 6, (int) top, WIDTH, (int) Math.ceil(height));
        float y = top + GAP * 1.5F;
        for (Row row : rows) {
            row.draw(g, font, left, y);
            y += row.height();
        }

        // Blending is switched off again so that later GUI drawing is not affected.
        RenderSystem.disableBlend();
    }

    /** Keeps the latest report about the remote's jumper, stamped with the game time. */
    static void remoteSeen(JumperNetwork.RemoteS2C seen) {
        // Without a level there is no game time to stamp the report with, so the report is
        // dropped.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        report = seen;
        reportAt = minecraft.level.getGameTime();
    }

    /** What the remote last reported of its jumper. False when there is nothing to show. */
    private static boolean remote(List<Row> rows, LocalPlayer player) {
        // The report is hidden when no remote is held, when it is more than 30 ticks old, or when
        // the game time has gone backwards past its stamp.
        long now = player.level().getGameTime();
        if (report == null || JumperRemoteItem.held(player).isEmpty()
                || now - reportAt > REPORT_STALE || now < reportAt) return false;
        ItemStack held = JumperRemoteItem.held(player);
        rows.add(title(JumperRemoteItem.number(held), JumperRemoteItem.name(held)));
        rows.add(Row.heading("lantea.jumper.hud.remote"));
        JumperRemote.Seen seen = JumperRemote.Seen.of(report.seen());
        switch (seen) {
            case GONE -> rows.add(Row.line(word("remote_gone"), WARN));
            case ELSEWHERE -> {
                rows.add(Row.pair("lantea.jumper.hud.world", world(report).getString(), VALUE));
                remoteBattery(rows);
            }
            case HERE, LAST_SEEN -> {
                double dx = report.x() - player.getX();
                double dy = report.y() - player.getY();
                double dz = report.z() - player.getZ();
                rows.add(Row.pair("lantea.jumper.hud.distance",
                        String.format(Locale.ROOT, "%.0f m", Math.sqrt(dx * dx + dy * dy + dz * dz)), VALUE));
                // Turns the offset into a compass bearing with 0 at north. For a jumper due east
                // (dx positive, dz 0), atan2 gives -90 degrees; adding 180 gives 90, and round(90
                // / 45) = 2 picks "E". A bearing of 350 rounds to index 8, which wraps to 0, "N".
                int bearing = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(-dx, dz))) + 180, 360);
                rows.add(Row.pair("lantea.jumper.hud.way",
                        JumperRemote.ARROWS[JumperRemote.arrow(player.getYRot(), dx, dz)]
                                + " " + COMPASS[Math.floorMod(Math.round(bearing / 45.0F), 8)], VALUE));
                // The sign is added only for a rise; a drop already carries its minus. For
                // example, a report at y 70.4 with the player at 64 shows "Y 70  (+6)".
                long rise = Math.round(dy);
                rows.add(Row.pair("lantea.jumper.hud.height",
                        "Y " + Mth.floor(report.y()) + "  (" + (rise > 0 ? "+" : "") + rise + ")", VALUE));
                // A last-seen report shows only where the jumper was, then stops before the power,
                // cloak and autopilot toggles.
                if (seen == JumperRemote.Seen.LAST_SEEN) {
                    rows.add(Row.line(word("remote_last_seen"), LABEL));
                    break;
                }
                // Out of reach, the warning word replaces the key hint on each toggle row (see
                // Row.toggle).
                String far = report.inReach() ? null : word("remote_far");
                rows.add(Row.toggle("lantea.jumper.hud.power",
                        word(report.off() ? "off" : "on"), JumperControls.POWER, far));
                rows.add(Row.toggle("lantea.jumper.hud.cloak",
                        word(report.cloaked() ? "on" : "off"), JumperControls.CLOAK, far));
                // The autopilot toggle appears only when the report names no pad (a negative pad
                // index).
                if (report.pad() < 0) {
                    rows.add(Row.toggle("lantea.jumper.hud.autopilot",
                            word(report.course() ? "on" : "remote_to_pad"), JumperControls.AUTOPILOT, far));
                }
                remoteBattery(rows);
            }
            default -> {}
        }
        return true;
    }

    /** The reported jumper's charge and draw, with its pad when docked. The charge comes in thousandths. */
    private static void remoteBattery(List<Row> rows) {
        // A report of 750 gives a share of 0.75. A negative charge means no battery figure, and
        // then the battery and draw rows are left out.
        double share = report.charge() / 1000.0;
        JumperBattery.Pad[] pads = JumperBattery.Pad.values();
        // An index outside the pad list is treated as not docked and falls through to the undocked
        // rows below.
        if (report.pad() >= 0 && report.pad() < pads.length) {
            rows.add(Row.heading("lantea.jumper.hud.docked"));
            rows.add(Row.pair("lantea.jumper.hud.pad",
                    word(JumperTargets.padKey(pads[report.pad()])), VALUE));
            if (report.charge() >= 0) {
                rows.add(battery(share));
                charging(rows, report.gives(), share);
                // While docked, the draw row appears only when the pad is giving nothing, since
                // the charging rows already cover the other case.
                if (report.gives() <= 0) rows.add(draw(report.draw(), share));
            }
            return;
        }
        if (report.charge() >= 0) {
            rows.add(battery(share));
            rows.add(draw(report.draw(), share));
        }
    }

    /** The power the pad is giving right now, and how long until full. */
    private static void charging(List<Row> rows, int gives, double share) {
        rows.add(Row.pair("lantea.jumper.hud.charging",
                gives > 0 ? "+" + PowerTooltip.rate(gives) : word("not_charging"),
                gives > 0 ? KEY : LABEL));
        // The battery's full charge is used here, in draw() and in battery(). At share 0.75 and 1000
        // given per tick, 6,144,000 is missing, which is 6144 ticks and shows as "6 min".
        double lacks = JumperBattery.CAPACITY * (1.0 - share);
        // No time-to-full row appears when nothing is given or the battery is already full.
        if (gives > 0 && lacks > 0.0) rows.add(Row.pair(
                "lantea.jumper.hud.full_in", time(lacks / gives), VALUE));
    }

    /**
     * Falls back to the generic title only when the jumper has neither a positive number nor a
     * name.
     */
    private static Row title(int number, String name) {
        return Row.title(number <= 0 && name.isEmpty()
                ? Component.translatable("lantea.jumper.hud.title").getString()
                : JumperNames.of(number, name).getString());
    }

    private static Component world(JumperNetwork.RemoteS2C seen) {
        // A planet id becomes the translation key "lantea.planet." followed by the id.
        if (!seen.planet().isEmpty()) return Component.translatable("lantea.planet." + seen.planet());
        // No planet name for this dimension: its resource path, read as words.
        String path = seen.dimension().substring(seen.dimension().indexOf(':') + 1);
        StringBuilder name = new StringBuilder();
        for (String part : path.split("_")) {
            if (!part.isEmpty()) name.append(name.length() == 0 ? "" : " ")
                    .append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return Component.literal(name.toString());
    }

    /**
     * When docked, the pad and battery rows replace the speed, height and heading rows.
     */
    private static void flight(List<Row> rows, PuddleJumper jumper, float partialTick) {
        rows.add(title(jumper.number(), jumper.name()));
        if (jumper.docked()) {
            docked(rows, jumper);
            return;
        }
        rows.add(Row.heading("lantea.jumper.hud.flight"));
        // Combines horizontal speed and climb into one figure and multiplies it by 20, the game's
        // ticks per second; a combined 0.5 shows as "10 m/s".
        double speed = Math.hypot(jumper.speedSeen(), jumper.climbSeen()) * 20.0;
        rows.add(Row.pair("lantea.jumper.hud.speed", String.format(Locale.ROOT, "%.0f m/s", speed), VALUE));
        rows.add(Row.pair("lantea.jumper.hud.height", "Y " + Mth.floor(jumper.getY()), VALUE));
        // Adds 180 to the yaw so that north reads 0: a yaw of 0 becomes 180, "S", and a yaw of 90
        // becomes 270, "W".
        int bearing = Math.floorMod(Math.round(jumper.getYRot()) + 180, 360);
        rows.add(Row.pair("lantea.jumper.hud.heading",
                bearing + "\u00b0 " + COMPASS[Math.floorMod(Math.round(bearing / 45.0F), 8)], VALUE));
    }

    /** Parked, the air readings give way to the pad and the battery. */
    private static void docked(List<Row> rows, PuddleJumper jumper) {
        rows.add(Row.heading("lantea.jumper.hud.docked"));
        rows.add(Row.pair("lantea.jumper.hud.pad", padName(jumper), VALUE));
        // With the battery option off, only the pad name is shown.
        if (!LanteaConfig.jumperBattery()) return;
        rows.add(battery(jumper.charge()));
        charging(rows, jumper.padGives(), jumper.charge());
        rows.add(Row.pair("lantea.jumper.hud.pad_holds",
                PowerTooltip.compactEnergy(jumper.padHolds()), VALUE));
    }

    /**
     * At a share of 0.5 and a positive draw, the note shows half of the battery capacity divided
     * by the draw, as ticks fed to time(). With no draw, the note is empty and Row.noted() skips
     * it.
     */
    private static Row draw(double draw, double share) {
        // With a draw, the note says how long the charge left will last.
        return Row.noted("lantea.jumper.hud.draw", PowerTooltip.rate(draw), VALUE,
                draw > 0.0 ? I18n.get("lantea.jumper.hud.left",
                        time(JumperBattery.CAPACITY * share / draw)) : "");
    }

    /** The charge as a percentage, warning when empty or below a tenth. */
    private static Row battery(double share) {
        boolean empty = share <= 0.0;
        // Rounds up, so any charge above zero shows at least 1%. Below a tenth the value turns to
        // the warning colour even when it displays as 10%, as 0.095 does.
        String value = empty ? word("empty") : (int) Math.ceil(share * 100.0) + "%";
        return Row.noted("lantea.jumper.hud.battery", value, !empty && !(share < 0.10) ? VALUE : WARN,
                PowerTooltip.compactFigure((long) (share * JumperBattery.CAPACITY))
                        + " / " + PowerTooltip.compactEnergy((long) JumperBattery.CAPACITY));
    }

    /**
     * Falls back to the Lantean name when there is no level, no dock position, or the block at the
     * dock is not a jumper pad.
     */
    private static String padName(PuddleJumper jumper) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && jumper.dock().isPresent()
                && minecraft.level.getBlockState(jumper.dock().get()).getBlock()
                instanceof JumperPadBlock pad) return word(JumperTargets.padKey(pad.pad()));
        return word("target.lantean");
    }

    /**
     * Anything under 1200 ticks (one minute) reads "under a minute". Longer times round up to
     * whole minutes: 6144 ticks is 5.12 minutes, shown as "6 min", and 90000 ticks is 75 minutes,
     * shown as "1 h 15 m".
     */
    private static String time(double ticks) {
        long minutes = (long) Math.ceil(ticks / 20.0 / 60.0);
        if (ticks < 1200) return word("under_minute");
        return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " m";
    }

    /**
     * Lists the fly-to targets only while JumperTargets says they are shown, each with its
     * distance or an obstruction note; the picked index is marked, and the key and wheel hints
     * follow the list.
     */
    private static void targets(List<Row> rows) {
        if (!JumperTargets.shown()) return;
        rows.add(Row.heading("lantea.jumper.hud.fly_to"));
        for (int i = 0; i < JumperTargets.count(); i++) {
            rows.add(Row.target(JumperTargets.name(i),
                    JumperTargets.obstructed(i) ? word("obstructed") : JumperTargets.metres(i) + " m",
                    i == JumperTargets.picked(), JumperTargets.obstructed(i)));
        }
        rows.add(Row.keys(word("target_go"), JumperControls.AUTOPILOT, Minecraft.getInstance().options.keyAttack));
        rows.add(Row.mouse(word("wheel"), word("target_pick")));
    }

    /**
     * Battery and draw rows are skipped when docked, because docked() has already added the
     * battery rows for that case.
     */
    private static void systems(List<Row> rows, PuddleJumper jumper) {
        rows.add(Row.heading("lantea.jumper.hud.systems"));
        if (jumper.poweredOff()) rows.add(Row.pair("lantea.jumper.hud.power", word("off"), WARN));
        boolean docked = jumper.docked();
        if (LanteaConfig.jumperBattery() && !docked) {
            rows.add(battery(jumper.charge()));
            rows.add(draw(jumper.drawNow(), jumper.charge()));
        }
        rows.add(Row.pair("lantea.jumper.hud.drives",
                jumper.drivesOut() ? I18n.get("lantea.jumper.hud.out_gear", JumperControls.throttle() + 1)
                        : word("folded"), VALUE));
        rows.add(Row.pair("lantea.jumper.hud.cloak", word(jumper.cloaked() ? "on" : "off"), VALUE));
        if (!docked) {
            rows.add(Row.pair("lantea.jumper.hud.hatch", word(jumper.rampDown() ? "open" : "shut"), VALUE));
            rows.add(Row.pair("lantea.jumper.hud.autopilot",
                    word(jumper.undocking() ? "undocking" : jumper.onAutopilot() ? "on" : "off"), VALUE));
        }
        // The drone count turns to the warning colour at zero.
        rows.add(Row.pair("lantea.jumper.hud.drones", jumper.drones() + " / 12", jumper.drones() > 0 ? VALUE : WARN));
        if (docked) rows.add(Row.keys(word("undock"), Minecraft.getInstance().options.keyUp,
                Minecraft.getInstance().options.keyJump));
    }

    /** Each crystal as its colour dot and name, and whether it is in or missing. */
    private static void crystals(List<Row> rows, PuddleJumper jumper) {
        // Adds one row for each JumperCrystal value, showing whether that crystal is present in
        // the jumper's crystal set.
        rows.add(Row.heading("lantea.jumper.hud.crystals"));
        for (JumperCrystal crystal : JumperCrystal.values()) {
            boolean in = crystal.in(jumper.crystals());
            rows.add(Row.crystal(crystal, in));
        }
    }

    /**
     * Refreshes the cached scan at most every GATE_EVERY ticks, then reads the shared fields: a
     * negative distance means no gate.
     */
    private static void gate(List<Row> rows, PuddleJumper jumper) {
        rows.add(Row.heading("lantea.jumper.hud.gate"));
        lookForGate(jumper);
        if (gateDistance < 0) {
            rows.add(Row.line(word("gate_none"), VALUE));
            return;
        }
        rows.add(Row.line(Component.translatable(
                gateOpen ? "lantea.jumper.hud.gate_open" : "lantea.jumper.hud.gate_idle",
                Math.round(gateDistance)).getString(), VALUE));
    }

    /**
     * With the reference hidden, a single row shows the key that brings it back.
     */
    private static void keys(List<Row> rows) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!keysShown) {
            rows.add(Row.keys(word("show_keys"), JumperControls.HUD_KEYS));
            return;
        }
        rows.add(Row.heading("lantea.jumper.hud.keys"));
        rows.add(Row.keys(word("key_thrust"), minecraft.options.keyUp, minecraft.options.keyDown));
        rows.add(Row.mouse(word("key_mouse"), word("key_steer")));
        rows.add(Row.keys(word("key_roll"), minecraft.options.keyLeft, minecraft.options.keyRight));
        rows.add(Row.keys(word("key_lift"), minecraft.options.keyJump, JumperControls.DOWN));
        rows.add(Row.keys(word("key_drives"), JumperControls.DRIVES));
        rows.add(Row.keys(word("key_gear"), minecraft.options.keySprint));
        rows.add(Row.keys(word("key_cloak"), JumperControls.CLOAK));
        rows.add(Row.keys(word("key_mark"), minecraft.options.keyUse));
        rows.add(Row.keys(word("key_drones"), minecraft.options.keyAttack));
        rows.add(Row.keys(word("key_autopilot"), JumperControls.AUTOPILOT));
        rows.add(Row.keys(word("key_power"), JumperControls.POWER));
        rows.add(Row.keys(word("key_dhd"), JumperControls.DHD));
        rows.add(Row.keys(word("key_free_look"), JumperControls.FREE_LOOK));
        rows.add(Row.keys(word("key_leave"), minecraft.options.keyShift));
        rows.add(Row.keys(word("hide_keys"), JumperControls.HUD_KEYS));
    }

    /** The nearest controller loaded around the jumper, within 96 blocks, scanned sparingly. */
    private static void lookForGate(PuddleJumper jumper) {
        Level level = jumper.level();
        long now = level.getGameTime();
        // Math.abs lets a scan run again when the game time has jumped backwards by 20 or more
        // ticks, not only forwards.
        if (Math.abs(now - gateCheckedAt) < GATE_EVERY) return;
        gateCheckedAt = now;
        // The old result is cleared first, so a gate that has left reach stops being shown after
        // the next scan.
        gateDistance = -1.0;
        gateOpen = false;
        ChunkPos at = jumper.chunkPosition();
        for (int cx = at.x - GATE_CHUNKS; cx <= at.x + GATE_CHUNKS; cx++) {
            for (int cz = at.z - GATE_CHUNKS; cz <= at.z + GATE_CHUNKS; cz++) {
                // Only chunks the client already holds are looked at.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (!(entity instanceof StargateControllerBlockEntity gate)) continue;
                    double distance = Math.sqrt(
                            gate.getBlockPos().distToCenterSqr(jumper.position()));
                    // The chunk square reaches past 96 blocks at its corners, so distance to the
                    // block centre trims the result to a sphere; on a tie, the first controller
                    // found is kept.
                    if (distance > 96.0) continue;
                    if (gateDistance < 0 || distance < gateDistance) {
                        gateDistance = distance;
                        gateOpen = gate.horizonOpen();
                    }
                }
            }
        }
    }

    // ---- rows --------------------------------------------------------------

    private interface Row {
        float height();
        void draw(GuiGraphics g, Font font, float x, float y);

        static Row title(String text) {
            // Titles are 9 pixels tall; headings are 8 pixels tall and drawn 2 pixels low, which
            // leaves a gap above each section.
            return row(9, (g, font, x, y) -> caps(g, font, text, x, y, VALUE));
        }

        static Row heading(String key) {
            return row(8, (g, font, x, y) -> caps(g, font,
                    Component.translatable(key).getString(), x, y + 2, LABEL));
        }

        static Row pair(String key, String value, int colour) {
            // Labels sit 1 pixel lower than values because they are drawn smaller; values share a
            // column 40 pixels in from the left.
            return row(LINE, (g, font, x, y) -> {
                text(g, font, Component.translatable(key).getString(), x, y + 1, LABEL_SCALE, LABEL);
                text(g, font, value, x + 40, y, VALUE_SCALE, colour);
            });
        }

        static Row line(String value, int colour) {
            return row(LINE, (g, font, x, y) -> text(g, font, value, x, y, VALUE_SCALE, colour));
        }

        /** "POWER   ON   R": a state, with the key that switches it. */
        static Row toggle(String label, String value, KeyMapping mapping, String instead) {
            return row(LINE, (g, font, x, y) -> {
                text(g, font, Component.translatable(label).getString(), x, y + 1, LABEL_SCALE, LABEL);
                text(g, font, value, x + 40, y, VALUE_SCALE, VALUE);
                // font.width() measures unscaled text, so the value's width plus 6 pixels is
                // multiplied by the value scale to find where the key hint begins.
                float at = x + 40 + (font.width(value) + 6) * VALUE_SCALE;
                if (instead != null) {
                    // Why the key would not work, said in place of the key.
                    text(g, font, instead, at, y + 1, KEY_SCALE, WARN);
                } else {
                    // The key name turns to the key colour while that key is held.
                    text(g, font, key(mapping), at, y + 0.5F, KEY_SCALE, mapping.isDown() ? KEY : LABEL);
                }
            });
        }

        /** "W   S     THRUST" */
        static Row keys(String what, KeyMapping... mappings) {
            // Key names run left to right, each advancing by its scaled width plus a 4-pixel gap,
            // while the description always starts at the 40-pixel column.
            return row(KEY_LINE, (g, font, x, y) -> {
                float at = x;
                for (KeyMapping mapping : mappings) {
                    String name = key(mapping);
                    text(g, font, name, at, y, KEY_SCALE, mapping.isDown() ? KEY : LABEL);
                    at += (font.width(name) + 4) * KEY_SCALE;
                }
                text(g, font, what, x + 40, y + 0.5F, 0.55F, VALUE);
            });
        }

        /** "MOUSE    steer". */
        static Row mouse(String name, String what) {
            return row(KEY_LINE, (g, font, x, y) -> {
                text(g, font, name, x, y, KEY_SCALE, LABEL);
                text(g, font, what, x + 40, y + 0.5F, 0.55F, VALUE);
            });
        }

        /** A fly-to target and its distance: the picked one marked, an obstructed one dimmed. */
        static Row target(String name, String metres, boolean picked, boolean obstructed) {
            return row(LINE, (g, font, x, y) -> {
                // The picked colour wins over the dimmed colour, so a picked obstructed target
                // still shows in the key colour.
                int colour = picked ? KEY : obstructed ? DIM : LABEL;
                if (picked) text(g, font, "\u203a", x, y, VALUE_SCALE, KEY);
                text(g, font, name, x + 6, y, VALUE_SCALE, colour);
                if (obstructed) {
                    // The obstruction is said where the distance would stand.
                    text(g, font, metres, x + 66, y + 1, KEY_SCALE, WARN);
                } else {
                    text(g, font, metres, x + 66, y, VALUE_SCALE, colour);
                }
            });
        }

        /** A label and value, with a small note after the value. */
        static Row noted(String key, String value, int colour, String note) {
            return row(LINE, (g, font, x, y) -> {
                text(g, font, Component.translatable(key).getString(), x, y + 1, LABEL_SCALE, LABEL);
                text(g, font, value, x + 40, y, VALUE_SCALE, colour);
                if (!note.isEmpty()) text(g, font, note,
                        x + 40 + (font.width(value) + 4) * VALUE_SCALE, y + 1, LABEL_SCALE, LABEL);
            });
        }

        /** "● Alpha    in" / "○ Beta   missing": name first, presence second. */
        static Row crystal(JumperCrystal crystal, boolean in) {
            return row(LINE, (g, font, x, y) -> {
                // Forces full opacity, so that only the crystal's red, green and blue bits take
                // effect.
                int colour = 0xFF000000 | crystal.colour();
                text(g, font, in ? "\u25CF" : "\u25CB", x, y, VALUE_SCALE, colour);
                text(g, font, Component.translatable(
                        "lantea.jumper.hud.crystal." + crystal.name().toLowerCase(Locale.ROOT)).getString(),
                        x + 8, y, VALUE_SCALE, VALUE);
                text(g, font, word(in ? "in" : "missing"), x + 40, y + 1, KEY_SCALE, in ? LABEL : WARN);
            });
        }

        /**
         * Row has two abstract methods and so cannot be a lambda; this wraps a fixed height and a
         * Drawing lambda into an anonymous Row.
         */
        private static Row row(float height, Drawing drawing) {
            return new Row() {
                public float height() { return height; }
                public void draw(GuiGraphics g, Font font, float x, float y) { drawing.draw(g, font, x, y); }
            };
        }
    }

    @FunctionalInterface
    private interface Drawing {
        void draw(GuiGraphics g, Font font, float x, float y);
    }

    /**
     * Every HUD word comes from the "lantea.jumper.hud." namespace: word("off") looks up
     * "lantea.jumper.hud.off".
     */
    private static String word(String name) {
        return Component.translatable("lantea.jumper.hud." + name).getString();
    }

    private static String key(KeyMapping mapping) {
        // Shortens long key names to fit the narrow rows: "Left Control" becomes "LEFT CTRL", and
        // "Left Button" becomes "LMB".
        return mapping.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT)
                .replace("CONTROL", "CTRL")
                .replace("LEFT BUTTON", "LMB").replace("RIGHT BUTTON", "RMB");
    }

    /**
     * Spreads the capitals one space apart and words three spaces apart. "Fly to" becomes "F L Y
     * T O": the space adds two spaces, and the next letter adds one more.
     */
    private static void caps(GuiGraphics g, Font font, String words, float x, float y, int colour) {
        String text = words.toUpperCase(Locale.ROOT);
        StringBuilder spaced = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) spaced.append(text.charAt(i) == ' ' ? "  " : " ");
            if (text.charAt(i) != ' ') spaced.append(text.charAt(i));
        }
        text(g, font, spaced.toString(), x, y, LABEL_SCALE, colour);
    }

    private static void text(GuiGraphics g, Font font, String text, float x, float y,
                             float scale, int colour) {
        // Translating before scaling keeps the position in screen pixels while only the glyphs
        // shrink; popPose() stops the scale from leaking into later drawing.
        g.pose().pushPose();
        g.pose().translate(x, y, 0.0F);
        g.pose().scale(scale, scale, 1.0F);
        g.drawString(font, text, 0, 0, colour, false);
        g.pose().popPose();
    }

    /**
     * Draws the pane one pixel row at a time so that the corners can be rounded and the right-hand
     * third can fade.
     */
    private static void glass(GuiGraphics g, int x, int y, int width, int height) {
        int radius = 6;
        for (int row = 0; row < height; row++) {
            int fromTop = Math.min(row, height - 1 - row);
            // Indents the rows within 6 pixels of the top or bottom to round the corners: 6 pixels
            // at the edge row, then 3, 2, 1, 1 and 1, and none from the seventh row in.
            int inset = fromTop >= radius ? 0
                    : radius - (int) Math.sqrt(radius * radius - (radius - fromTop) * (radius - fromTop));
            int solid = width - inset * 2;
            // For the full 116-pixel row, the solid part ends 77 pixels in, and the fade uses six
            // 6-pixel steps.
            int fadeStart = x + inset + solid * 2 / 3;
            g.fill(x + inset, y + row, fadeStart, y + row + 1, GLASS);
            // The last third fades out to the right in whole-pixel steps.
            int steps = 6;
            int step = Math.max(1, (x + width - inset - fadeStart) / steps);
            for (int i = 0; i < steps; i++) {
                // Steps the glass alpha (0x2A, which is 42) down by sevenths: 36, 30, 24, 18, 12,
                // then 6.
                int alpha = (GLASS >>> 24) * (steps - i) / (steps + 1);
                g.fill(fadeStart + i * step, y + row, fadeStart + (i + 1) * step, y + row + 1,
                        (alpha << 24) | (GLASS & 0x00FFFFFF));
            }
        }
        // A faint highlight along the top edge, from the end of the rounded corner to where the
        // fade begins.
        g.fill(x + radius, y, x + width * 2 / 3, y + 1, GLASS_EDGE);
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        Path file = file();
        // With no saved file, the default of showing keys stays in place.
        if (!Files.exists(file)) return;
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            saved.load(in);
            // Any value other than a case-insensitive "true" hides the keys; a missing entry keeps
            // them shown.
            keysShown = Boolean.parseBoolean(saved.getProperty("keys", "true"));
        } catch (IOException ignored) {}
    }

    /**
     * The choice is kept in the game directory's config folder, in its own properties file.
     */
    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("lantea_jumper_hud.properties");
    }
}
