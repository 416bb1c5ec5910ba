/*
 * Lists the ways tracks can be played; STREAM is the only one.
 */
package com.selberia.radiokediri;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
