/*
 * Has one constant, STREAM, whose ordinal is zero.
 */
package com.bellarix.lagurara;

/**
 * How tracks are played; the ordinal travels as the PLAYER_TYPE extra (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
