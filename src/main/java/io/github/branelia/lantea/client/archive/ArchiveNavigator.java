package io.github.branelia.lantea.client.archive;

import io.github.branelia.lantea.api.chair.ChairShows;
import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.client.render.ChairHolograms;
import io.github.branelia.lantea.registry.LanteaChairShows;

import java.util.ArrayList;
import java.util.List;

/**
 * The client-side state of the archive book: whether it is open, the current folder and selection, and
 * the show it started.
 *
 * Pressing the key while the chair plays a show, the star map or the atoms view stops it and reopens the
 * book.
 */
public final class ArchiveNavigator {

    public static final int SHOWN = 8;

    /** How many ticks a requested show may take to start before the book reopens. */
    private static final int WAIT_TICKS = 40;

    /**
     * All of this state is static: there is one book per client.
     */
    private static boolean open;
    private static String folder = "";
    private static int selected;
    private static boolean watching;
    private static boolean started;
    private static int waited;

    private ArchiveNavigator() {
    }

    public static boolean open() {
        return open;
    }

    public static ArchiveTree.Node folder() {
        ArchiveTree.Node node = ArchiveTree.find(folder);
        // After a reload the current folder may no longer exist, so this falls back to the root
        // with the first item selected.
        if (node == null) {
            folder = "";
            selected = 0;
            return ArchiveTree.root();
        }
        return node;
    }

    public static List<ArchiveTree.Node> items() {
        return folder().children();
    }

    public static int selected() {
        // The selection is clamped into the list. With no items this still gives 0, so callers
        // check for an empty list before indexing.
        return Math.max(0, Math.min(selected, items().size() - 1));
    }

    /** The title keys of the folders on the way to the current one, outermost first. */
    public static List<String> trail() {
        List<String> keys = new ArrayList<>();
        String walked = "";
        // For "a/b" this yields the keys of "a" and then "a/b". Parts missing from the tree are
        // skipped.
        for (String part : folder.isEmpty() ? new String[0] : folder.split("/")) {
            walked = walked.isEmpty() ? part : walked + "/" + part;
            ArchiveTree.Node node = ArchiveTree.find(walked);
            if (node != null) {
                keys.add(node.titleKey());
            }
        }
        return keys;
    }

    public static boolean playing(ControlChairBlockEntity chair) {
        return chair.showPlaying() || chair.mapOpen() || chair.atomsOpen();
    }

    /** Toggles the book, or stops what the chair is playing and reopens the book. */
    public static void press(ControlChairBlockEntity chair) {
        // Stopping is only requested here. watching is cleared so that tick does not reopen the
        // book again on its own.
        if (playing(chair)) {
            stop(chair);
            watching = false;
            open = true;
            return;
        }
        open = !open;
    }

    public static void move(int step) {
        int count = items().size();
        if (count > 0) {
            // Moving wraps around: with 5 items, moving -1 from 0 lands on 4.
            selected = Math.floorMod(selected() + step, count);
        }
    }

    public static void enter() {
        List<ArchiveTree.Node> items = items();
        if (items.isEmpty()) {
            return;
        }
        ArchiveTree.Node node = items.get(selected());
        // A sealed node without children and any closed node cannot be entered. A sealed folder
        // with children can be entered.
        if (node.sealed() && node.children().isEmpty()) {
            return;
        }
        if (node.closed()) {
            return;
        }
        if (node.scene()) {
            play(node);
        } else if (!node.children().isEmpty()) {
            folder = node.path();
            // This lands on the first child that leads to a recording, or on the first child if
            // none does.
            selected = firstRecorded(node.children());
        }
    }

    public static void back() {
        if (folder.isEmpty()) {
            open = false;
            return;
        }
        String left = folder;
        int slash = folder.lastIndexOf('/');
        // Going back moves up one level, e.g. "a/b/c" to "a/b". The folder just left is then
        // reselected, or the first item if it is gone.
        folder = slash < 0 ? "" : folder.substring(0, slash);
        List<ArchiveTree.Node> items = items();
        selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).path().equals(left)) {
                selected = i;
            }
        }
    }

    /** Reopens the book once the requested show has ended, or if it never started in time. */
    public static void tick(ControlChairBlockEntity chair) {
        if (!watching) {
            return;
        }
        if (playing(chair)) {
            started = true;
        } else if (started || ++waited > WAIT_TICKS) {
            watching = false;
            open = true;
        }
    }

    public static void leave() {
        open = false;
        watching = false;
    }

    /** Requests the scene's show and closes the book; a show that stays starts at zero, any other at the
     * scene's start tick. */
    private static void play(ArchiveTree.Node scene) {
        boolean panel = ChairShows.byId(scene.show())
                .map(ChairShows.Kind::stays)
                .orElse(false);
        ChairHolograms.request(scene.show(), true, panel ? 0 : scene.from());
        open = false;
        watching = true;
        started = false;
        waited = 0;
    }

    /** Asks to stop the chair's show, star map and atoms view, whichever are running. */
    private static void stop(ControlChairBlockEntity chair) {
        // A show with no id cannot be named in a request, so it is left running.
        if (chair.showPlaying() && chair.show() != null) {
            ChairHolograms.request(chair.show(), false, 0);
        }
        if (chair.mapOpen()) {
            ChairHolograms.request(LanteaChairShows.STAR_MAP, false, 0);
        }
        if (chair.atomsOpen()) {
            ChairHolograms.request(LanteaChairShows.ATOMS, false, 0);
        }
    }

    /** The first child worth landing on: a scene in this folder, or one further down. */
    private static int firstRecorded(List<ArchiveTree.Node> nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).recorded()) {
                return i;
            }
        }
        // If no child leads to a recording, the first child is selected.
        return 0;
    }
}
