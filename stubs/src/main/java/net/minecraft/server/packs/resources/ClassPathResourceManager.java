// Part of the stand-in for the game.
package net.minecraft.server.packs.resources;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import org.slf4j.Logger;

/**
 * The packs found on the class path: every class-path entry holding a data/ (or assets/) folder is one pack,
 * in class-path order, so a later entry overrides an earlier one; then, when given a world's datapacks folder, each pack
 * folder in it, by name.
 */
public class ClassPathResourceManager implements ResourceManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<ResourceLocation, List<Resource>> files = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
    private final Set<String> namespaces = new LinkedHashSet<>();

    public ClassPathResourceManager(PackType type, ClassLoader loader) {
        this(type, loader, null);
    }

    /**
     * The class path's packs, then the folder packs of the datapacks folder over them: each folder holding a pack.mcmeta,
     * all enabled (as the game enables the new packs it finds), in the order of their names, each named file/NAME.
     */
    public ClassPathResourceManager(PackType type, ClassLoader loader, @Nullable Path datapacks) {
        try {
            Enumeration<URL> roots = loader.getResources(type.getDirectory());
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                index(url.toString(), root(url.toURI()));
            }
            if (datapacks != null && Files.isDirectory(datapacks)) {
                try (Stream<Path> packs = Files.list(datapacks)) {
                    for (Path pack : (Iterable<Path>) packs.filter(Files::isDirectory).sorted()::iterator) {
                        if (Files.isRegularFile(pack.resolve("pack.mcmeta"))) index("file/" + pack.getFileName(), pack.resolve(type.getDirectory()));
                        else LOGGER.warn("Missing metadata in pack file/{}", pack.getFileName());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path root(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        FileSystem fs;
        try {
            fs = FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            fs = FileSystems.getFileSystem(uri);
        }
        String spec = uri.getSchemeSpecificPart();
        return fs.getPath(spec.substring(spec.indexOf("!/") + 1));
    }

    private void index(String packId, Path root) throws IOException {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                Path relative = root.relativize(file);
                if (relative.getNameCount() < 2) continue;
                String namespace = relative.getName(0).toString();
                String path = relative.subpath(1, relative.getNameCount()).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.tryBuild(namespace, path);
                if (id == null) continue;
                namespaces.add(namespace);
                files.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(packId, () -> Files.newInputStream(file)));
            }
        }
    }

    @Override
    public Set<String> getNamespaces() { return Collections.unmodifiableSet(namespaces); }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        List<Resource> stack = files.get(location);
        return stack == null ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) { return List.copyOf(files.getOrDefault(location, List.of())); }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        listResourceStacks(path, filter).forEach((id, stack) -> found.put(id, stack.get(stack.size() - 1)));
        return found;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        String prefix = path.endsWith("/") ? path : path + "/";
        Map<ResourceLocation, List<Resource>> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        files.forEach((id, stack) -> {
            if (id.getPath().startsWith(prefix) && filter.test(id)) found.put(id, List.copyOf(stack));
        });
        return found;
    }
}
