/*
 * Enumerates the playback types; STREAM is the only one.
 */
package com.mivorio.dev614087.app992430;

/**
 * How tracks are played; the ordinal travels as the PLAYER_TYPE extra.
 */
enum PlayerType {
    STREAM
}
