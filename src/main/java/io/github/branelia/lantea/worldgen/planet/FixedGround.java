package io.github.branelia.lantea.worldgen.planet;

/**
 * A generator whose ground needs no search: the gate stands on the column the planet names,
 * as given.
 */
public interface FixedGround {}
