// Part of the stand-in for the game.
package net.minecraft.advancements;

import java.time.Instant;
import javax.annotation.Nullable;
import net.minecraft.network.FriendlyByteBuf;

public class CriterionProgress {
    @Nullable private Instant obtained;

    public CriterionProgress() {}
    public CriterionProgress(@Nullable Instant obtained) { this.obtained = obtained; }

    public boolean isDone() { return obtained != null; }
    public void grant() { obtained = Instant.now(); }
    public void revoke() { obtained = null; }
    @Nullable public Instant getObtained() { return obtained; }
    /** Written for the client: when it was obtained, if it was. */
    public void serializeToNetwork(FriendlyByteBuf buf) { buf.writeNullable(obtained, (out, time) -> out.writeLong(time.toEpochMilli())); }
    public static CriterionProgress fromNetwork(FriendlyByteBuf buf) { return new CriterionProgress(buf.readNullable(in -> Instant.ofEpochMilli(in.readLong()))); }
    @Override public String toString() { return "CriterionProgress{obtained=" + (obtained == null ? "false" : obtained) + "}"; }
}
