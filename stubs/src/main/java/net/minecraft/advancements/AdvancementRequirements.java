// Part of the stand-in for the game.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Groups of criteria: the advancement is done when each group has one criterion done. */
public record AdvancementRequirements(List<List<String>> requirements) {
    public static final AdvancementRequirements EMPTY = new AdvancementRequirements(List.of());

    public static AdvancementRequirements allOf(Collection<String> criteria) { return new AdvancementRequirements(criteria.stream().map(List::of).toList()); }
    public static AdvancementRequirements anyOf(Collection<String> criteria) { return new AdvancementRequirements(List.of(List.copyOf(criteria))); }

    public boolean test(Predicate<String> done) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) if (group.stream().noneMatch(done)) return false;
        return true;
    }

    public int count(Predicate<String> done) { return (int) requirements.stream().filter(g -> g.stream().anyMatch(done)).count(); }
    public int size() { return requirements.size(); }
    public boolean isEmpty() { return requirements.isEmpty(); }
    public Set<String> names() { return requirements.stream().flatMap(List::stream).collect(Collectors.toCollection(java.util.LinkedHashSet::new)); }
}
