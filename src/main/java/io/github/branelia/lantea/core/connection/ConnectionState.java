/*
 * Two states a connection can be in: reserved or open.
 */
package io.github.branelia.lantea.core.connection;

public enum ConnectionState {
  RESERVED,
  OPEN
}
