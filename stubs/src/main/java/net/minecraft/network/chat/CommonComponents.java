// Part of the stand-in for the game.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");
    public static final Component GUI_YES = Component.translatable("gui.yes");
    public static final Component GUI_NO = Component.translatable("gui.no");
    public static final Component GUI_OK = Component.translatable("gui.ok");
    public static final Component GUI_PROCEED = Component.translatable("gui.proceed");
    public static final Component GUI_CONTINUE = Component.translatable("gui.continue");
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component GUI_TO_TITLE = Component.translatable("gui.toTitle");
    public static final Component CONNECT_FAILED = Component.translatable("connect.failed");
    public static final Component NEW_LINE = Component.literal("\n");
    public static final Component NARRATION_SEPARATOR = Component.literal(". ");
    public static final Component ELLIPSIS = Component.literal("...");
    public static final Component SPACE = space();

    public static MutableComponent space() { return Component.literal(" "); }
    public static MutableComponent days(long days) { return Component.translatable("gui.days", days); }
    public static MutableComponent hours(long hours) { return Component.translatable("gui.hours", hours); }
    public static MutableComponent minutes(long minutes) { return Component.translatable("gui.minutes", minutes); }
    public static Component optionStatus(boolean on) { return on ? OPTION_ON : OPTION_OFF; }
    public static MutableComponent optionStatus(Component name, boolean on) { return Component.translatable(on ? "options.on.composed" : "options.off.composed", name); }
    public static MutableComponent optionNameValue(Component name, Component value) { return Component.translatable("options.generic_value", name, value); }
    public static MutableComponent joinForNarration(Component first, Component second) { return Component.empty().append(first).append(NARRATION_SEPARATOR).append(second); }
    public static Component joinLines(Component... lines) { return joinLines(java.util.List.of(lines)); }

    public static Component joinLines(java.util.Collection<? extends Component> lines) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (Component line : lines) {
            if (!first) out.append(NEW_LINE);
            out.append(line);
            first = false;
        }
        return out;
    }
}
