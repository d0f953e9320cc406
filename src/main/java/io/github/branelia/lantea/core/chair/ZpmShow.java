/*
 * Timeline for a 36-second show split into named caption stages, each with translation keys
 * derived from its name. Time-to-stage lookup drives captionFade, which eases each caption in and
 * out inside its stage window. disorder is a separate ramp that starts after ENTROPY and shrinks
 * as the charge level rises.
 */
package io.github.branelia.lantea.core.chair;

import java.util.List;

public final class ZpmShow {
  public static final double SECONDS = 36.0;
  public static final int TICKS = (int) Math.ceil(SECONDS * 20.0);
  public static final double WAKE = 5.2;
  public static final double DIVE = 10.5;
  public static final double INSIDE = 13.2;
  public static final double FOAM = 19.2;
  public static final double DRAW = 25.2;
  public static final double ENTROPY = 30.0;
  public static final double RETURN = 32.2;
  public static final double CHARGE_LEFT = 33.0;
  public static final double FADE = 34.6;

  public record Stage(double at, String name) {
    public String titleKey() { return "lantea.zpm_show." + name + ".title"; }
    public String textKey() { return "lantea.zpm_show." + name + ".text"; }
  }

  /**
   * Stages must stay in ascending order of at. The unnamed stage at 33s closes the last caption,
   * so nothing shows from then on.
   */
  public static final List<Stage> STAGES = List.of(
      new Stage(0.0, "module"),
      new Stage(5.0, "waking"),
      new Stage(10.0, "diving"),
      new Stage(14.0, "pocket"),
      new Stage(19.0, "vacuum"),
      new Stage(25.0, "drawing"),
      new Stage(30.0, "entropy"),
      new Stage(33.0, ""));

  private ZpmShow() {}

  /**
   * Keeps the last stage whose start is not after seconds. Negative times and the unnamed final
   * stage both give null.
   */
  public static Stage stage(double seconds) {
    Stage current = null;
    for (Stage stage : STAGES) {
      if (seconds >= stage.at()) current = stage;
    }
    return current == null || current.name().isEmpty() ? null : current;
  }

  public static double captionFade(double seconds) {
    Stage stage = stage(seconds);
    if (stage == null) return 0.0;
    int index = STAGES.indexOf(stage);
    // For "entropy" the next start is 33.0, taken from the unnamed stage.
    double next = index + 1 < STAGES.size() ? STAGES.get(index + 1).at() : SECONDS;
    // Fades in over the first 0.6s of a stage and out over the last 0.5s before the next stage
    // begins.
    return BridgeShow.smooth((seconds - stage.at()) / 0.6)
        * BridgeShow.smooth((next - seconds) / 0.5);
  }

  public static double disorder(double seconds, double charge) {
    // Starts at 30.5s and ramps over 3s. Charge is clamped to 0..1, so a full charge gives no
    // disorder at all.
    return BridgeShow.smooth((seconds - ENTROPY - 0.5) / 3.0) * (1.0 - Math.max(0.0, Math.min(1.0, charge)));
  }
}
