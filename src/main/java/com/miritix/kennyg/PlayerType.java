/*
 * The single constant STREAM has ordinal 0 in the PLAYER_TYPE extra.
 */
package com.miritix.kennyg;

/**
 * The kind of player the screens ask AudioService for; its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
