/*
 * Algorithm choices; each constant's name serves as the JCE algorithm name.
 */
package com.syratec.crypto.standard;

public enum DefaultAlgorithm {
    AES
}
