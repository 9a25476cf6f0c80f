/*
 * Paddings, each holding the name the JCE transformation string uses for it.
 */
package com.syratec.crypto.standard;

public enum DefaultPadding {
    PKCS5_PADDING("PKCS5Padding");

    final String jceName;

    DefaultPadding(String jceName) {
        this.jceName = jceName;
    }
}
