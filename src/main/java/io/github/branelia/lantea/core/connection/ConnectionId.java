/*
 * Wraps a required UUID as a connection identifier that prints as the bare UUID text.
 */
package io.github.branelia.lantea.core.connection;

import java.util.Objects;
import java.util.UUID;

public record ConnectionId(UUID value) {
  public ConnectionId {
    Objects.requireNonNull(value, "value");
  }

  public static ConnectionId random() {
    return new ConnectionId(UUID.randomUUID());
  }

  @Override
  public String toString() {
    return value.toString();
  }
}
