/*
 * Two directions a connection can have from one end's view.
 */
package io.github.branelia.lantea.core.connection;

public enum ConnectionRole {
  OUTGOING,
  INCOMING
}
