package com.nordelin.vamp.video;

import java.io.Serializable;
import java.net.URL;

/**
 * Serializable holder for one media rendition. Size and bitrate are ints that stay 0, and format,
 * delivery and url stay null, until their setters are called.
 */
public class MediaFile implements Serializable {
    private int width;
    private int height;
    private String format;
    private String delivery;
    private int bitrate;
    private URL url;

    public String getFormat() {
        return this.format;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public void setDelivery(final String delivery) {
        this.delivery = delivery;
    }

    public void setUrl(final URL url) {
        this.url = url;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public void setFormat(final String format) {
        this.format = format;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public void setBitrate(final int bitrate) {
        this.bitrate = bitrate;
    }

    public URL getUrl() {
        return this.url;
    }
}
