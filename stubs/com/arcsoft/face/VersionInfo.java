/*
 * Stand-in for the vendor's native face engine SDK, which no registry serves. Detection is
 * computed from the pixels it is given and licence activation is always refused.
 */
package com.arcsoft.face;

/**
 * The engine's version text, filled in by FaceEngine.getVersion.
 */
public class VersionInfo {

    String version;

    public String getVersion() {
        return version;
    }
}
