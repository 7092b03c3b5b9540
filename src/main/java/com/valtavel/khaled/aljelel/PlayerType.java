package com.valtavel.khaled.aljelel;

/**
 * How the player gets its tracks. STREAM plays each track from its source as it is read.
 */
public enum PlayerType {
    STREAM
}
