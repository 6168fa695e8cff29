/*
 * Holds one process-wide volatile flag, inFlight, that any thread can read.
 */
package com.torrato.ddz;

public abstract class AppFlags {
        public static volatile boolean inFlight;
}
