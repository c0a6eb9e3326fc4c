/*
 * Stand-in for the vendor's native face engine SDK, which no registry serves. Detection is
 * computed from the pixels it is given and licence activation is always refused.
 */
package com.arcsoft.face;

/**
 * Result codes of the stand-in engine. MOK is success; every other value is a failure.
 */
public class ErrorInfo {

    public static final int MOK = 0;
    public static final int MERR_ASF_ALREADY_ACTIVATED = 1;

    /** Null data, a length that does not fit the size and format, or a box outside the image. */
    public static final int MERR_INVALID_PARAM = 2;
    /** A call on an engine whose init has not succeeded. */
    public static final int MERR_NOT_INITIALIZED = 3;
    /** A format or a feature the stand-in does not offer. */
    public static final int MERR_UNSUPPORTED = 4;
    /** The licence check, which the stand-in always refuses. */
    public static final int MERR_ACTIVATION_REFUSED = 5;
}
