/*
 * Rebuilds the book's folder tree on each resource reload and publishes it as one shared static
 * root. A reload gathers nodes into mutable drafts keyed by path, creating any missing parent
 * folders along the way. The drafts are then turned into immutable nodes, with each folder's
 * children sorted by order and then by first appearance. The find method walks the published tree
 * one path segment at a time, so a path resolves only if every prefix exists as a child of the one
 * before.
 */
package io.github.branelia.lantea.client.archive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;

/**
 * The archive tree, merged from every {@code archive/tree.json} in the loaded resources.
 *
 * Lantea's own file is read first, then the others by namespace in alphabetical order; a later file can
 * add nodes and override the order, sealed, closed and show values of nodes already named.
 */
public final class ArchiveTree implements ResourceManagerReloadListener {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE = "archive/tree.json";

    /**
     * One position in the book.
     *
     * A folder carries its children. A scene carries the show it plays and the tick inside it to start from.
     */
    public record Node(
            String path,
            @Nullable ResourceLocation show,
            int from,
            int order,
            boolean sealed,
            boolean closed,
            List<Node> children) {

        /** The translation key of what to call this, the root's included. */
        public String titleKey() {
            // Slashes become dots, so the path "a/b" gives the key "lantea.archive.a.b".
            return path.isEmpty() ? "lantea.archive" : "lantea.archive." + path.replace('/', '.');
        }

        public boolean scene() {
            return show != null;
        }

        /** Whether there is a recording anywhere under here. */
        public boolean recorded() {
            // A folder with no scene anywhere below it returns false; the recursion goes as deep
            // as the tree.
            if (show != null) {
                return true;
            }
            for (Node child : children) {
                if (child.recorded()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Empty until the first reload, then replaced whole each time, so callers holding an older
     * node keep seeing the older tree.
     */
    private static Node root = new Node("", null, 0, 0, false, false, List.of());

    public static Node root() {
        return root;
    }

    /** The node a path names, or {@code null} for one no resource defines. */
    @Nullable
    public static Node find(String path) {
        if (path.isEmpty()) {
            return root;
        }
        Node here = root;
        String walked = "";
        // Each step looks for the child whose full path equals the prefix walked so far: for "a/b"
        // it finds "a" under the root, then "a/b" under "a".
        for (String part : path.split("/")) {
            walked = walked.isEmpty() ? part : walked + "/" + part;
            Node next = null;
            for (Node child : here.children()) {
                if (child.path().equals(walked)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            here = next;
        }
        return here;
    }

    @Override
    public void onResourceManagerReload(ResourceManager resources) {
        Map<String, Draft> drafts = new HashMap<>();
        Draft top = new Draft("", 0, 0);
        drafts.put("", top);
        // A one-element array lets the recursive draft method bump a counter that records the
        // order in which paths were first named.
        int[] seen = {0};
        List<Map.Entry<ResourceLocation, Resource>> files = new ArrayList<>(resources.listResources(
                "archive",
                location -> location.getPath().equals(FILE)).entrySet());
        // False sorts before true, so the lantea namespace comes first and the rest follow by
        // namespace name.
        files.sort(Comparator
                .comparing((Map.Entry<ResourceLocation, Resource> e) -> !e.getKey().getNamespace().equals("lantea"))
                .thenComparing(e -> e.getKey().getNamespace()));
        for (Map.Entry<ResourceLocation, Resource> file : files) {
            try (BufferedReader reader = file.getValue().openAsReader()) {
                // Bad JSON or a missing "nodes" array throws here and lands in the catch below;
                // nodes already applied from that file stay.
                JsonArray nodes = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("nodes");
                for (int i = 0; i < nodes.size(); i++) {
                    JsonObject node = nodes.get(i).getAsJsonObject();
                    // A later file gets the same draft for a path already named, so each value it
                    // gives overwrites the earlier one field by field.
                    Draft draft = draft(drafts, node.get("path").getAsString(), seen);
                    if (node.has("order")) {
                        draft.order = node.get("order").getAsInt();
                    }
                    if (node.has("sealed")) {
                        draft.sealed = node.get("sealed").getAsBoolean();
                    }
                    if (node.has("closed")) {
                        draft.closed = node.get("closed").getAsBoolean();
                    }
                    if (node.has("show")) {
                        // A malformed id can parse to null, which turns the node back into a
                        // folder.
                        draft.show = ResourceLocation.tryParse(node.get("show").getAsString());
                        // Seconds are converted to ticks at 20 per second, so 1.5 gives 30; a
                        // later show without "from" resets it to 0.
                        draft.from = node.has("from") ? Math.round(node.get("from").getAsFloat() * 20.0f) : 0;
                    }
                }
            } catch (Exception failed) {
                // A broken file is logged and the remaining files are still read.
                LOGGER.warn("Lantea could not read the archive in {}: {}", file.getKey(), failed.toString());
            }
        }
        // The new tree replaces the root only after every file has been read.
        root = top.build();
    }

    /**
     * Missing ancestors are made first, so "a/b" with no "a" yet creates "a" with seen 1 and then
     * "a/b" with seen 2, both with order 0.
     */
    private static Draft draft(Map<String, Draft> drafts, String path, int[] seen) {
        Draft known = drafts.get(path);
        if (known != null) {
            return known;
        }
        int slash = path.lastIndexOf('/');
        Draft parent = draft(drafts, slash < 0 ? "" : path.substring(0, slash), seen);
        Draft made = new Draft(path, 0, ++seen[0]);
        parent.children.add(made);
        drafts.put(path, made);
        return made;
    }

    private static final class Draft {
        private final String path;
        private final int seen;
        private final List<Draft> children = new ArrayList<>();
        private int order;
        @Nullable
        private ResourceLocation show;
        private int from;
        private boolean sealed;
        private boolean closed;

        private Draft(String path, int order, int seen) {
            this.path = path;
            this.order = order;
            this.seen = seen;
        }

        private Node build() {
            List<Draft> sorted = new ArrayList<>(children);
            // Equal orders fall back to first appearance, which follows the order the files were
            // read in.
            sorted.sort(Comparator.<Draft>comparingInt(draft -> draft.order).thenComparingInt(draft -> draft.seen));
            List<Node> built = new ArrayList<>();
            for (Draft child : sorted) {
                built.add(child.build());
            }
            return new Node(path, show, from, order, sealed, closed, List.copyOf(built));
        }
    }
}
