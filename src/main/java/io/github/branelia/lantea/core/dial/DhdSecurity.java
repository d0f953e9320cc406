/*
 * Access list for a dial device: an optional owner plus up to 16 allowed members. A member is
 * matched by UUID when one is known, otherwise by name ignoring case. Every change returns a new
 * value.
 */
package io.github.branelia.lantea.core.dial;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

public record DhdSecurity(Optional<DhdSecurity.Member> owner, List<DhdSecurity.Member> allowed) {
  public static final int CAPACITY = 16;
  /**
   * Names must be 3 to 16 letters, digits or underscores.
   */
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

  public record Member(Optional<UUID> id, String name) {
    public Member {
      Objects.requireNonNull(id, "id");
      Objects.requireNonNull(name, "name");
    }

    public boolean is(UUID playerId, String playerName) {
      // A known UUID decides the match on its own, and the name is then ignored.
      return id.map(playerId::equals).orElseGet(() -> name.equalsIgnoreCase(playerName));
    }
  }

  public enum Refusal {
    INVALID_NAME,
    ALREADY_LISTED,
    FULL
  }

  public DhdSecurity {
    Objects.requireNonNull(owner, "owner");
    Objects.requireNonNull(allowed, "allowed");
    allowed = List.copyOf(allowed.subList(0, Math.min(allowed.size(), CAPACITY)));
  }

  public static DhdSecurity empty() {
    return new DhdSecurity(Optional.empty(), List.of());
  }

  public static boolean validName(String name) {
    return name != null && NAME.matcher(name).matches();
  }

  public boolean sealed() {
    return owner.isPresent();
  }

  public boolean allows(UUID playerId, String playerName) {
    return owner.map(member -> member.is(playerId, playerName)).orElse(false)
        || allowed.stream().anyMatch(member -> member.is(playerId, playerName));
  }

  public boolean mayRemove(UUID playerId) {
    // Returns true when there is no owner. With an owner it is true only for that owner's UUID, so
    // an owner without a UUID lets no one remove.
    return owner.map(member -> member.id().map(playerId::equals).orElse(false)).orElse(true);
  }

  /**
   * Checks run in order: invalid name, then a case-insensitive duplicate, then a full list.
   */
  public Optional<Refusal> refusalToAdd(String name) {
    if (!validName(name)) return Optional.of(Refusal.INVALID_NAME);
    if (allowed.stream().anyMatch(member -> member.name().equalsIgnoreCase(name)))
      return Optional.of(Refusal.ALREADY_LISTED);
    if (allowed.size() >= CAPACITY) return Optional.of(Refusal.FULL);
    return Optional.empty();
  }

  /**
   * Performs no checks of its own. Past CAPACITY the constructor drops the newest member.
   */
  public DhdSecurity with(Member member) {
    var next = new ArrayList<>(allowed);
    next.add(member);
    return new DhdSecurity(owner, next);
  }

  public DhdSecurity without(int index) {
    // An out-of-range index returns this list unchanged.
    if (index < 0 || index >= allowed.size()) return this;
    var next = new ArrayList<>(allowed);
    next.remove(index);
    return new DhdSecurity(owner, next);
  }

  public DhdSecurity sealedBy(Member member) {
    return new DhdSecurity(Optional.of(member), allowed);
  }

  public DhdSecurity unsealed() {
    return new DhdSecurity(Optional.empty(), allowed);
  }
}
