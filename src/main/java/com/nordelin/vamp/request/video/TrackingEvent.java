package com.nordelin.vamp.request.video;

/**
 * VAST tracking events. toString gives the event name as the Tracking element's event attribute
 * spells it, which is how the parser keys the tracking URLs.
 */
public enum TrackingEvent {
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    RESUME("resume"),
    REWIND("rewind");

    private final String name;

    TrackingEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
