// Part of the stand-in for the game.
package net.minecraft.advancements;

import java.time.Instant;
import javax.annotation.Nullable;

public class CriterionProgress {
    @Nullable private Instant obtained;

    public CriterionProgress() {}
    public CriterionProgress(@Nullable Instant obtained) { this.obtained = obtained; }

    public boolean isDone() { return obtained != null; }
    public void grant() { obtained = Instant.now(); }
    public void revoke() { obtained = null; }
    @Nullable public Instant getObtained() { return obtained; }
    @Override public String toString() { return "CriterionProgress{obtained=" + (obtained == null ? "false" : obtained) + "}"; }
}
