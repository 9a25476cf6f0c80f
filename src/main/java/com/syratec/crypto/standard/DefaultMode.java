/*
 * Cipher modes; each constant's name becomes the mode part of the transformation.
 */
package com.syratec.crypto.standard;

public enum DefaultMode {
    GCM
}
