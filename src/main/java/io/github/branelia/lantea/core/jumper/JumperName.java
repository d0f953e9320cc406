package io.github.branelia.lantea.core.jumper;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Names and their grammar: what counts as whitespace, how two spellings
 * count as one, and which names claim a slot number for themselves.
 *
 * <p>A slot is {@code jumper n} out of the box. A name in the
 * {@code jumper n} shape — with digits or a spelled-out number — is refused,
 * and so is a name another jumper already bears.
 */
public final class JumperName {

  /** The longest name kept. */
  public static final int MAX = 20;

  /** The cost of a rename. */
  public static final int GENE_COST = 1;

  /** The spelled-out forms of the small slots, numbered from one. */
  private static final List<String> WORDS = List.of(
      "one", "two", "three", "four", "five", "six",
      "seven", "eight", "nine", "ten", "eleven", "twelve");

  private static final String JUMPER = "jumper ";

  private JumperName() {
  }

  /** What a judged name makes of the request. */
  public enum Outcome {
    /** Accepted, under a new name. */
    NAMED,

    /** Handed back its own number: the slot goes back to the bare name. */
    RESET,

    /** Nothing left of it after tidying. */
    EMPTY,

    /** The name it already has. */
    UNCHANGED,

    /** Past {@link #MAX}. */
    TOO_LONG,

    /** Already borne by another jumper. */
    TAKEN,

    /** In the {@code jumper n} shape of another slot. */
    NUMBERED;

    /** {@code true} when the name on the slot changes. */
    public boolean changes() {
      return this == NAMED || this == RESET;
    }
  }

  /**
   * A judged request: the outcome and the name taken — the tidied text when
   * named, otherwise the empty string.
   */
  public record Verdict(Outcome outcome, String name) {
  }

  /**
   * Judges a typed name. The slot's own number resets it to bare; any other
   * number is refused; the slot's current name passes unchanged.
   *
   * @param typed   the raw text
   * @param bare    the slot number, {@code jumper n} out of the box
   * @param current the name the slot bears now
   * @param others  the names the other jumpers bear now
   */
  public static Verdict judge(String typed, int bare, String current, Collection<String> others) {
    String name = tidy(typed);
    String key = key(name);
    if (name.isEmpty()) {
      return verdict(Outcome.EMPTY);
    }
    // Length is counted after tidying, in UTF-16 chars.
    if (name.length() > MAX) {
      return verdict(Outcome.TOO_LONG);
    }
    // The slot's own number is checked before the numbered refusal, so for bare 3 both "jumper 3"
    // and "Jumper  THREE" reset it. Words reach only twelve, so slot 13 matches digits alone.
    if (bare > 0 && (key.equals(JUMPER + bare)
        || bare <= WORDS.size() && key.equals(JUMPER + WORDS.get(bare - 1)))) {
      // An empty current name means the slot already bears its bare name, so nothing changes.
      return verdict(current.isEmpty() ? Outcome.UNCHANGED : Outcome.RESET);
    }
    if (numbered(key)) {
      return verdict(Outcome.NUMBERED);
    }
    // This compares case-sensitively, so recasing the slot's own name goes on to the taken check
    // and can be NAMED.
    if (name.equals(current)) {
      return verdict(Outcome.UNCHANGED);
    }
    for (String other : others) {
      // Other names are keyed again, so case or spacing differences still collide.
      if (key(other).equals(key)) {
        return verdict(Outcome.TAKEN);
      }
    }
    return new Verdict(Outcome.NAMED, name);
  }

  /**
   * Tidies typed text into a name: whitespace runs collapse to single
   * spaces, the ends trim, and control characters and the section sign are
   * stripped.
   */
  public static String tidy(String raw) {
    if (raw == null) {
      return "";
    }
    StringBuilder out = new StringBuilder();
    for (char c : raw.toCharArray()) {
      // Leading whitespace is dropped and each run leaves one space; tabs and newlines count here,
      // before the control test.
      if (Character.isWhitespace(c)) {
        if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
          out.append(' ');
        }
      } else if (c >= ' ' && c != '\u007f' && c != '\u00a7') {
        out.append(c);
      }
    }
    // Trim removes the one space a trailing run can leave.
    return out.toString().trim();
  }

  /** The collision key: the tidied name, lowercase. */
  public static String key(String name) {
    return tidy(name).toLowerCase(Locale.ROOT);
  }

  /** {@code true} when the key takes a slot number for itself. */
  private static boolean numbered(String key) {
    if (!key.startsWith(JUMPER)) {
      return false;
    }
    String rest = key.substring(JUMPER.length());
    // "jumper 007" counts as numbered. Character.isDigit also accepts non-ASCII digits. A bare
    // "jumper" never gets here, because tidy trims the trailing space.
    return WORDS.contains(rest)
        || !rest.isEmpty() && rest.chars().allMatch(Character::isDigit);
  }

  private static Verdict verdict(Outcome outcome) {
    return new Verdict(outcome, "");
  }

}
