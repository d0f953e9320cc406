package io.github.branelia.lantea.chat;

import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

/**
 * Turns gate addresses into chat components.
 *
 * <p>A glyph is a private-use codepoint drawn in one of the glyph fonts. Hovering an address names
 * each glyph and, when numbers are shown, gives the plain spelling; a click copies the plain
 * spelling.
 */
public final class AddressComponents {

    /** The font the glyphs are drawn in. */
    public static final ResourceLocation GLYPH_FONT = Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "glyphs"));

    /** The font behind the Pegasus glyphs. */
    public static final ResourceLocation PEGASUS_GLYPH_FONT = Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "pegasus_glyphs"));

    /**
     * Key of the numbered hover. It takes two arguments: the glyph names, then the plain spelling.
     * numberedHover finds it by this key and that argument count.
     */
    private static final String HOVER = "lantea.address.hover";
    /**
     * Key of the hover without numbers. It takes one argument, the glyph names, and strip keeps
     * that argument when it swaps the numbered hover for this one.
     */
    private static final String HOVER_PLAIN = "lantea.address.hover.plain";

    private static final char FIRST_GLYPH = '\uE000';

    private AddressComponents() {}

    /**
     * The address as glyphs whose hover names each glyph and gives the plain spelling. A click
     * copies the plain spelling.
     */
    public static MutableComponent of(GateAddress address) {
        return of(address, true);
    }

    /**
     * Like {@link #of}, but the plain spelling appears in the hover only when the config shows
     * numbers.
     */
    public static MutableComponent shown(GateAddress address) {
        return of(address, numbersShown());
    }

    /**
     * The address as glyphs with a hover naming each glyph, plus the plain spelling when
     * {@code numbers} is set. Click copies the plain spelling.
     */
    private static MutableComponent of(GateAddress address, boolean numbers) {
        // Both the click and the numbered hover carry this string, so the copy is the same whether
        // or not numbers are shown.
        String code = AddressCodec.format(address);
        MutableComponent names = Component.empty();
        List<Integer> symbols = address.symbols();
        for (int i = 0; i < symbols.size(); i++) {
            if (i > 0) {
                names.append(" · ");
            }
            names.append(Component.translatable(glyphKey(address.glyphSet(), symbols.get(i))));
        }
        // Only the two-argument HOVER form can be found and stripped later by withoutNumbers.
        // HOVER_PLAIN hovers are left alone.
        Component hover = numbers
                ? Component.translatable(HOVER, names, Component.literal(code).withStyle(ChatFormatting.GRAY))
                : Component.translatable(HOVER_PLAIN, names);
        return glyphs(address).withStyle(ChatFormatting.AQUA)
                .withStyle((UnaryOperator<Style>) style -> style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover))
                        .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, code)));
    }

    /**
     * The same address as a strip of glyphs, no hover.
     */
    public static MutableComponent glyphs(GateAddress address) {
        return glyphs(address.glyphSet(), address.symbols());
    }

    /**
     * The symbols as a strip of glyphs, no hover. The glyph set picks the font.
     */
    public static MutableComponent glyphs(GlyphSet glyphSet, List<Integer> symbols) {
        // Every glyph set other than PEGASUS draws from GLYPH_FONT.
        ResourceLocation font = glyphSet.equals(GlyphSet.PEGASUS) ? PEGASUS_GLYPH_FONT : GLYPH_FONT;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < symbols.size(); i++) {
            if (i > 0) {
                text.append(' ');
            }
            text.append((char) (FIRST_GLYPH + symbols.get(i)));
        }
        return Component.literal(text.toString()).withStyle((UnaryOperator<Style>) style -> style.withFont(font));
    }

    /**
     * Whether the client config shows address numbers.
     */
    public static boolean numbersShown() {
        return LanteaClientConfig.addressNumbers();
    }

    /**
     * The same message with every numbered address hover replaced by the plain one. Translation
     * arguments and siblings are both walked. A message with none comes back as the same instance.
     */
    public static Component withoutNumbers(Component message) {
        // When nothing needs stripping, the same instance comes back. AddressNumbersInChat
        // compares by identity to leave such messages untouched.
        return holdsNumbers(message) ? strip(message) : message;
    }

    /**
     * Walks the same parts as strip (style, translation arguments, siblings) and stops at the
     * first numbered hover.
     */
    private static boolean holdsNumbers(Component part) {
        if (numberedHover(part.getStyle()) != null) {
            return true;
        }
        if (part.getContents() instanceof TranslatableContents translated) {
            for (Object arg : translated.getArgs()) {
                if (arg instanceof Component inner && holdsNumbers(inner)) {
                    return true;
                }
            }
        }
        for (Component sibling : part.getSiblings()) {
            if (holdsNumbers(sibling)) {
                return true;
            }
        }
        return false;
    }

    private static MutableComponent strip(Component part) {
        Object contents = part.getContents();
        if (contents instanceof TranslatableContents translated) {
            // Cloned so the rewritten arguments never land in the array the original message
            // holds.
            Object[] args = translated.getArgs().clone();
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Component inner) {
                    args[i] = strip(inner);
                }
            }
            contents = new TranslatableContents(translated.getKey(), translated.getFallback(), args);
        }
        Style style = part.getStyle();
        TranslatableContents hover = numberedHover(style);
        if (hover != null) {
            // Argument 0 is the glyph names. The plain spelling in argument 1 is dropped, while
            // the click event stays in the style and still copies it.
            style = style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.translatable(HOVER_PLAIN, hover.getArgs()[0])));
        }
        // The style is kept whole apart from the hover, so colour, font and click survive.
        MutableComponent out = MutableComponent.create((ComponentContents) contents).setStyle(style);
        for (Component sibling : part.getSiblings()) {
            out.append(strip(sibling));
        }
        return out;
    }

    /** The numbered address hover this style carries, or null when it carries none. */
    private static TranslatableContents numberedHover(Style style) {
        HoverEvent hover = style.getHoverEvent();
        if (hover == null || hover.getAction() != HoverEvent.Action.SHOW_TEXT) {
            return null;
        }
        Component text = hover.getValue(HoverEvent.Action.SHOW_TEXT);
        // Only a SHOW_TEXT hover whose text is HOVER with exactly two arguments counts.
        return text != null
                && text.getContents() instanceof TranslatableContents translated
                && translated.getKey().equals(HOVER) && translated.getArgs().length == 2
                ? translated : null;
    }

    /**
     * The plain spelling: {@code 03-11-27}.
     */
    public static MutableComponent numbers(List<Integer> symbols) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < symbols.size(); i++) {
            if (i > 0) {
                text.append('-');
            }
            // Padded to at least two digits and never cut: [3, 11, 27] gives "03-11-27", and 100
            // stays "100".
            text.append(String.format(Locale.ROOT, "%02d", symbols.get(i)));
        }
        return Component.literal(text.toString()).withStyle(ChatFormatting.GRAY);
    }

    /** The language key of one glyph's name: {@code lantea.glyph.<set>.<2+ digits>}. */
    public static String glyphKey(GlyphSet glyphSet, int symbol) {
        // Symbol 5 gives "lantea.glyph.<id>.05", padded the same way as the plain spelling.
        return String.format(Locale.ROOT, "lantea.glyph.%s.%02d", glyphSet.id(), symbol);
    }
}
