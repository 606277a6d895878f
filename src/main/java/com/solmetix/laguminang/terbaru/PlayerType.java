/*
 * Holds one constant, STREAM, so there is a single player type.
 */
package com.solmetix.laguminang.terbaru;

/**
 * How the audio player plays its tracks.
 */
public enum PlayerType {
    STREAM
}
