// Part of the stand-in for the game.
package net.minecraft.network.chat;

import net.minecraft.util.StringRepresentable;

import java.util.Locale;
import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) { this.action = action; this.value = value; }

    public Action getAction() { return action; }
    public String getValue() { return value; }

    @Override public boolean equals(Object o) { return o instanceof ClickEvent c && c.action == action && c.value.equals(value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }

    public enum Action implements StringRepresentable {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD;

        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
