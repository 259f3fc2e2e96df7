/*
 * Playback tracking milestones, from no event through impression, start, quartiles and completion.
 */
package com.nordelin.vamp.video;

public enum VideoEvent {
    NONE,
    IMPRESSION,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE;
}
