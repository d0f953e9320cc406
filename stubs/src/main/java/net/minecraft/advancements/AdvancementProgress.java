// Part of the stand-in for the game.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.network.FriendlyByteBuf;

/** A player's progress on one advancement: which criteria are done. */
public class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    public AdvancementProgress() {}

    private AdvancementProgress(Map<String, CriterionProgress> criteria) { this.criteria.putAll(criteria); }

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        criteria.keySet().retainAll(requirements.names());
        for (String name : requirements.names()) criteria.putIfAbsent(name, new CriterionProgress());
    }

    public boolean isDone() { return requirements.test(name -> { CriterionProgress p = criteria.get(name); return p != null && p.isDone(); }); }
    public boolean hasProgress() { return criteria.values().stream().anyMatch(CriterionProgress::isDone); }

    public boolean grantProgress(String criterion) {
        CriterionProgress progress = criteria.get(criterion);
        if (progress == null || progress.isDone()) return false;
        progress.grant();
        return true;
    }

    public boolean revokeProgress(String criterion) {
        CriterionProgress progress = criteria.get(criterion);
        if (progress == null || !progress.isDone()) return false;
        progress.revoke();
        return true;
    }

    /** Written for the client: each criterion with its progress; the client updates it with the advancement's requirements. */
    public void serializeToNetwork(FriendlyByteBuf buf) { buf.writeMap(criteria, FriendlyByteBuf::writeUtf, (out, progress) -> progress.serializeToNetwork(out)); }
    public static AdvancementProgress fromNetwork(FriendlyByteBuf buf) { return new AdvancementProgress(buf.readMap(FriendlyByteBuf::readUtf, CriterionProgress::fromNetwork)); }

    @Nullable public CriterionProgress getCriterion(String criterion) { return criteria.get(criterion); }
    public Iterable<String> getRemainingCriteria() { return criteria.entrySet().stream().filter(e -> !e.getValue().isDone()).map(Map.Entry::getKey).toList(); }
    public Iterable<String> getCompletedCriteria() { return criteria.entrySet().stream().filter(e -> e.getValue().isDone()).map(Map.Entry::getKey).toList(); }
    public float getPercent() { return requirements.isEmpty() ? 0.0F : (float) requirements.count(n -> criteria.containsKey(n) && criteria.get(n).isDone()) / requirements.size(); }
}
