package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.blockentity.HeliopolisDeviceBlockEntity;
import io.github.branelia.lantea.core.heliopolis.Book;
import io.github.branelia.lantea.network.packet.BookC2S;
import io.github.branelia.lantea.server.heliopolis.HeliopolisStorm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client view of the Heliopolis book: draws the figure of the open page at the
 * device and shows the page as an overlay caption to the player standing in
 * the device's room.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class HeliopolisBookView {

    /** How close the camera has to be for the figures to be drawn. */
    private static final double SEEN_WITHIN = 48;

    /** Ticks before an unchanged caption is shown again. */
    private static final int SAY_EVERY = 20;
    private static final String[] CHAPTERS = {"I", "II", "III"};

    private static long saidFor = Long.MIN_VALUE;
    private static int sinceSaid = 0;

    /** Page numbers of the figures, in book order. */
    private static final int ELEMENTS = 0,
            WATER = 1,
            DIOXIDE = 2,
            METHANE = 3,
            LIFE = 4,
            BASE_PAIRS = 5,
            HELIX = 6,
            GALAXY = 7,
            ADDRESS = 8,
            MEETING = 9;

    private HeliopolisBookView() {}

    private static HeliopolisDeviceBlockEntity device(Minecraft minecraft) {
        if (minecraft.level == null) return null;
        if (!minecraft.level.dimension().equals(HeliopolisStorm.HELIOPOLIS)) return null;
        // The position is checked for being loaded before its block entity is looked up.
        if (!minecraft.level.isLoaded(BookC2S.DEVICE)) return null;
        return minecraft.level.getBlockEntity(BookC2S.DEVICE) instanceof HeliopolisDeviceBlockEntity be
                ? be : null;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing happens once per frame, after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        var minecraft = Minecraft.getInstance();
        var be = device(minecraft);
        if (be == null || minecraft.level == null) return;

        var book = be.book();
        // Adding the partial tick moves the figures smoothly between game ticks.
        double now = minecraft.level.getGameTime()
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double t = Book.stream(book, now);
        double shown = Book.shown(book, now);
        boolean standing = shown >= 0.0 && drawn(book.page());
        double[] fading = Book.fading(book, now);
        boolean scattering = fading != null && drawn((int) fading[0]);
        if (t < 0.0 && !standing && !scattering) return;

        Vec3 camera = event.getCamera().getPosition();
        // Squared distances are compared, which avoids a square root: 48 × 48 = 2304.
        if (camera.distanceToSqr(Vec3.atLowerCornerOf(BookC2S.DEVICE)) > SEEN_WITHIN * SEEN_WITHIN
                || !event.getFrustum().isVisible(be.renderBounds())) return;

        var pose = event.getPoseStack();
        pose.pushPose();
        // The figures are drawn relative to the device corner, in camera-relative coordinates.
        pose.translate(BookC2S.DEVICE.getX() - camera.x, BookC2S.DEVICE.getY() - camera.y,
                BookC2S.DEVICE.getZ() - camera.z);
        var buffers = minecraft.renderBuffers().bufferSource();
        if (t >= 0.0) {
            HeliopolisDust.render(t, pose, buffers, event.getCamera());
        }
        // This runs before the figures are drawn, so woundAge sees the current page.
        remember(book);
        if (standing) {
            // A fade of -1.0 marks the standing figure, unlike the value taken from Book.fading.
            figure(book.page(), now, shown, -1.0, pose, buffers, event);
        }
        if (scattering) {
            // A page that is fading out keeps the age it had when it was last shown.
            figure((int) fading[0], now, woundAge(book, (int) fading[0], now), fading[1], pose, buffers, event);
        }
        buffers.endBatch();
        pose.popPose();
    }

    /** Pages that have a figure. */
    private static boolean drawn(int page) {
        return page >= ELEMENTS && page <= MEETING;
    }

    // ---- what was last shown --------------------------------------------

    private static int keptPage = -1;
    private static double keptBegun;

    private static int priorPage = -1;
    private static double priorBegun;

    /** Age used for a fading page whose start is no longer remembered. */
    private static final double UNSEEN = 600;

    /**
     * Remembers when the current page began, and keeps the page before it,
     * so that a figure fading out can still be drawn at its own age.
     * Held in memory only.
     */
    private static void remember(Book.State book) {
        // Nothing is updated while the book is closed or closing. During closing, the kept page is
        // still the page that is fading out.
        if (!book.open() || book.closing()) return;
        var begun = Book.begun(book);
        // A new page, or the same page begun again, moves the current entry into the prior slot.
        if (book.page() != keptPage || begun != keptBegun) {
            priorPage = keptPage;
            priorBegun = keptBegun;
            keptPage = book.page();
            keptBegun = begun;
        }
    }

    private static double woundAge(Book.State book, int page, double now) {
        final double begun;
        // While closing, the fading page is the kept one. Otherwise it is the page just turned
        // away from.
        if (book.closing() && page == keptPage) begun = keptBegun;
        else if (page == priorPage) begun = priorBegun;
        else return UNSEEN;
        return now - begun;
    }

    private static void figure(int page, double now, double age, double fade,
                               PoseStack pose, MultiBufferSource buffers, RenderLevelStageEvent event) {
        var camera = event.getCamera();
        switch (page) {
            case ELEMENTS -> HeliopolisCompounds.elements(now, age, fade, pose, buffers, camera);
            case WATER -> HeliopolisCompounds.water(now, age, fade, pose, buffers, camera);
            case DIOXIDE -> HeliopolisCompounds.carbonDioxide(now, age, fade, pose, buffers, camera);
            case METHANE -> HeliopolisCompounds.methane(now, age, fade, pose, buffers, camera);
            case LIFE -> HeliopolisLife.elements(now, age, fade, pose, buffers, camera);
            case BASE_PAIRS -> HeliopolisLife.basePairs(now, age, fade, pose, buffers, camera);
            case HELIX -> HeliopolisLife.helix(now, age, fade, pose, buffers, camera);
            case GALAXY -> HeliopolisGalaxy.milkyWay(now, age, fade, pose, buffers, camera);
            case ADDRESS -> HeliopolisAddress.render(now, age, fade, pose, buffers, camera);
            case MEETING -> HeliopolisGalaxy.meeting(now, age, fade, pose, buffers, camera);
            default -> {
            }
        }
    }

    // ---- the caption -----------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        var be = device(minecraft);
        if (be == null || minecraft.player == null) return;

        var book = be.book();
        // Only a player inside the device's room sees the caption.
        if (!book.open() || book.closing()
                || !be.room().contains(minecraft.player.position())) {
            // Clearing the key makes the caption appear on the first tick after the player comes
            // back or the book reopens.
            saidFor = Long.MIN_VALUE;
            return;
        }

        // Chapter in Roman numerals, then the page within the chapter and the chapter's length.
        int chapter = Book.chapter(book.page());
        var line = Component.translatable("lantea.heliopolis.book.page",
                CHAPTERS[chapter], Book.inChapter(book.page()) + 1, Book.chapterPages(chapter));
        var caption = "lantea.heliopolis.book.caption." + book.page();
        // The text after the page number is added only for pages that have a translation.
        if (I18n.exists(caption)) {
            line.append(Component.literal("  ·  "))
                    .append(Component.translatable(caption));
        }

        // Changes when the book is opened or turned, or when the text changes.
        long key = Math.max(book.openedAt(), book.turnedAt()) * 31L + line.getString().hashCode();
        sinceSaid++;
        // An unchanged caption is sent again every 20 ticks, so it stays on screen while the
        // player remains in the room.
        if (key == saidFor && sinceSaid < SAY_EVERY) return;
        saidFor = key;
        sinceSaid = 0;
        minecraft.gui.setOverlayMessage(line, false);
    }
}
