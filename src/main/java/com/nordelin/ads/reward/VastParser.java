/*
 * Turns a VAST XML response into a VastAd, plus an AdSize of header-driven settings, and reports
 * the outcome to a Callback. A load starts either with loadUrl, which fetches through an
 * XmlFetchTask that calls back onSuccess or onError, or with loadXml, which parses a string
 * directly. onSuccess builds a DOM and applies the response headers. parseAd then either follows a
 * wrapper's VASTAdTagURI with another fetch or reads the inline ad. URLs from every wrapper level
 * and from the final inline document are appended to the same VastAd, so one parser serves one
 * load chain; onError and onCancel drop that state.
 */
package com.nordelin.ads.reward;

import com.nordelin.vamp.cache.AsyncExecutor;
import com.nordelin.vamp.cache.Logger;
import com.nordelin.vamp.request.AdError;
import com.nordelin.vamp.request.AdSize;
import com.nordelin.vamp.request.XmlFetchTask;
import com.nordelin.vamp.video.MediaFile;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class VastParser implements XmlFetchTask.Callback {

    /**
     * Created once per parser and filled across the whole wrapper chain; onError and onCancel set
     * them to null.
     */
    private AdSize adConfig;
    private Callback listener;
    /**
     * Holds only the most recent fetch, so cancel reaches the current wrapper request.
     */
    private XmlFetchTask loadTask;


    private VastAd vastAd;

    public VastParser(Callback callback) {
        listener = callback;
        adConfig = new AdSize();
        vastAd = new VastAd();
    }


    /**
     * Reads four optional response headers into adConfig, using only the first value of each and
     * matching keys exactly as written. Each header has its own try block, so a bad value is
     * logged and leaves that setting unchanged without stopping the others. A null map, as from
     * loadXml, skips them all. Example: X-AdVideo-Soundenabled "1" enables sound and any other
     * value disables it; X-AdVideo-Skipoffset "5" sets 5, while "abc" only logs a warning.
     */
    private void applyHeaders(Map<String, List<String>> headerFields) {

        if (headerFields != null) {

            if (headerFields.containsKey("X-AdVideo-Soundenabled")) {
                try {
                    adConfig.setSoundEnabled(headerFields.get("X-AdVideo-Soundenabled").get(0).equals("1"));
                } catch (Exception ex) {
                    Logger.logWarning(AdError.SERVER_ERROR.toString(), ex);
                }

            }

            if (headerFields.containsKey("X-AdVideo-Skipoffset")) {

                try {
                    adConfig.setSkipOffset(Integer.valueOf(headerFields.get("X-AdVideo-Skipoffset").get(0)));
                } catch (Exception ex) {
                    Logger.logWarning(AdError.SERVER_ERROR.toString(), ex);
                }
            }

            if (headerFields.containsKey("X-Errorurl")) {
                try {
                    adConfig.setErrorUrl(new URL(headerFields.get("X-Errorurl").get(0)));
                } catch (Exception ex) {
                    Logger.logWarning(AdError.SERVER_ERROR.toString(), ex);
                }

            }

            if (headerFields.containsKey("X-Refreshtime")) {
                try {
                    adConfig.setRefreshTime(Integer.valueOf(headerFields.get("X-Refreshtime").get(0)));
                } catch (Exception ex) {
                    Logger.logWarning(AdError.SERVER_ERROR.toString(), ex);
                }

            }

        }

    }

    /**
     * A document counts as a wrapper when it holds any VASTAdTagURI element, and only the first
     * one is followed. The wrapper's impressions, errors, trackings and extension settings are
     * collected before the next fetch, so they are kept alongside the final ad's. A malformed
     * impression or tag URL throws out to onSuccess, which reports SERVER_ERROR.
     */
    private void parseAd(Document doc) throws MalformedURLException {
        NodeList wrapperElements = doc.getElementsByTagName("VASTAdTagURI");
        if (wrapperElements.getLength() > 0) {
            parseImpressions(doc);
            parseErrors(doc);
            parseTrackings(doc);
            parseInteractions(doc);
            loadWrapper(new URL(wrapperElements.item(0).getTextContent()));
        } else {
            parseInline(doc);
        }
    }


    /**
     * Every fetch URL goes through listener.resolveWrapperUrl before the request, including the
     * first one from loadUrl. The new task replaces loadTask.
     */
    private void loadWrapper(URL url) {
        loadTask = new XmlFetchTask(this);
        AsyncExecutor.execute(loadTask, new URL[]{listener.resolveWrapperUrl(url)});
    }


    /**
     * Unlike the other collectors, this does not catch a malformed impression URL, so one bad URL
     * aborts the whole parse.
     */
    private void parseImpressions(Document doc) throws MalformedURLException {
        NodeList impressionElements = doc.getElementsByTagName("Impression");
        for (int i = 0; i < impressionElements.getLength(); i++) {
            Node impressionElement = impressionElements.item(i);
            vastAd.getImpressions().add(new URL(impressionElement.getTextContent()));
        }
    }

    /**
     * Malformed error URLs are logged and skipped; the rest are still kept.
     */
    private void parseErrors(Document doc) {
        NodeList errorElements = doc.getElementsByTagName("Error");
        for (int i = 0; i < errorElements.getLength(); i++) {
            Node errorElement = errorElements.item(i);

            try {
                URL errorUrl = new URL(errorElement.getTextContent());
                vastAd.getErrorUrls().add(errorUrl);
            } catch (MalformedURLException ex) {
                Logger.logError(AdError.UNSPECIFIED, ex);
            }


        }
    }

    private void parseTrackings(Document doc) {


        NodeList clickElements = doc.getElementsByTagName("ClickTracking");
        for (int i = 0; i < clickElements.getLength(); i++) {
            Node clickElement = clickElements.item(i);
            try {
                URL clickUrl = new URL(clickElement.getTextContent());

                vastAd.getClickTrackings().add(clickUrl);
            } catch (MalformedURLException ex) {
                Logger.logError(AdError.UNSPECIFIED, ex);
            }
        }


        // Tracking elements are gathered from the whole document, whatever element contains them.
        NodeList trackingEvents = doc.getElementsByTagName("Tracking");
        for (int i = 0; i < trackingEvents.getLength(); i++) {
            Element node = (Element) trackingEvents.item(i);

            String eventName = node.getAttribute("event");
            ArrayList<URL> eventList = vastAd.getTrackingEvents().get(eventName);
            // The list for an event name is created before its URL is parsed, so a malformed URL
            // still leaves an empty entry under that name.
            if (eventList == null) {
                eventList = new ArrayList<URL>();

                vastAd.getTrackingEvents().put(eventName, eventList);
            }
            try {
                URL trackingUrl = new URL(node.getTextContent());
                vastAd.getTrackingEvents().get(eventName).add(trackingUrl);
                // Progress trackings that carry an offset are also stored in VastAd's progress
                // lists, so reportProgress can fire them by time or percentage. They remain in the
                // map entry as well.
                if ("progress".equals(eventName) && node.hasAttribute("offset")) {
                    vastAd.addProgressTracking(trackingUrl, node.getAttribute("offset"));
                }

            } catch (MalformedURLException ex) {
                Logger.logError(AdError.UNSPECIFIED, ex);
            }
        }
    }


    /**
     * Returns the last Extension whose type attribute is apv_extension, or null if none matches.
     * getAttribute gives an empty string for a missing attribute, so the comparison never sees
     * null.
     */
    private Element findExtension(Document doc) {
        NodeList extensionElements = doc.getElementsByTagName("Extension");
        Element customExtension = null;
        for (int i = 0; i < extensionElements.getLength(); i++) {

            Element node = (Element) extensionElements.item(i);
            if (node.getAttribute("type").equals("apv_extension")) {
                customExtension = node;
            }
        }
        return customExtension;
    }


    /**
     * Reads the apv_extension settings, matching elements at any depth below the extension. When
     * there is no such extension, every flag keeps its default.
     */
    private void parseInteractions(Document doc) {
        Element extensionElement = findExtension(doc);
        if (extensionElement != null) {
            NodeList interactionElements = extensionElement.getElementsByTagName("Interaction");

            for (int i = 0; i < interactionElements.getLength(); i++) {

                // Each Interaction has its own try block, so one bad entry is logged and the rest
                // still apply. Types not listed in the switch are ignored.
                try {

                    Element node = (Element) interactionElements.item(i);

                    switch (node.getAttribute("type")) {

                        case "fullscreen":
                            String fullscreen = node.getAttribute("enabled");
                            // Only the exact text true turns a flag on. A missing enabled
                            // attribute reads as an empty string and gives false.
                            boolean fullscreenAutoplay = (fullscreen != null && fullscreen.equals("true"));
                            vastAd.setFullscreen(fullscreenAutoplay);
                            break;
                        case "loop":
                            String loop = node.getAttribute("enabled");
                            boolean loopAutoplay = (loop != null && loop.equals("true"));
                            vastAd.setLoop(loopAutoplay);
                            break;
                        case "autoredirect":
                            String redirect = node.getAttribute("enabled");
                            boolean autoredirect = (redirect != null && redirect.equals("true"));
                            vastAd.setAutoRedirect(autoredirect);
                            break;
                        case "adtitle":
                            String showtitle = node.getAttribute("enabled");
                            boolean showAdTitle = (showtitle != null && showtitle.equals("true"));
                            vastAd.setShowAdTitle(showAdTitle);
                            break;
                        case "linktext":
                            String linkText = node.getTextContent();
                            if (linkText != null) {
                                // The link text is URL-decoded as UTF-8, so "Learn+more%21"
                                // becomes "Learn more!".
                                vastAd.setLinkText(URLDecoder.decode(linkText, "UTF-8"));
                            }

                            break;
                    }
                } catch (Exception exception) {
                    Logger.logError(AdError.UNSPECIFIED, exception);

                }

            }
            NodeList resourceElements = extensionElement.getElementsByTagName("Resource");

            for (int i = 0; i < resourceElements.getLength(); i++) {

                try {

                    Element node = (Element) resourceElements.item(i);

                    switch (node.getAttribute("type")) {
                        case "digest":
                            String digestId = node.getTextContent();
                            vastAd.setDigest(digestId);

                            break;
                        case "end_credit_image":
                            String endCreditId = node.getTextContent();
                            vastAd.setEndCreditImage(endCreditId);

                            break;
                    }

                } catch (Exception exception) {
                    Logger.logError(AdError.UNSPECIFIED, exception);
                }
            }


            // When there are several PublicationType elements, the last one's text becomes the ad
            // type that isRewardType tests.
            NodeList pubTypeElements = extensionElement.getElementsByTagName("PublicationType");
            for (int i = 0; i < pubTypeElements.getLength(); i++) {
                Element node = (Element) pubTypeElements.item(i);
                if ("PublicationType".equals(node.getTagName())) {

                    String type = node.getTextContent();
                    vastAd.setAdType(type);


                }
            }
        }
    }


    /**
     * Reads only the first Ad and, within it, the InLine, the first Creative and the first Linear.
     * If the VAST, InLine, Creative or Linear element is missing, or a media URL is malformed, the
     * exception is caught below and reported as SERVER_ERROR. A VAST element with no Ad reports
     * NO_AD instead.
     */
    private void parseInline(Document doc) {
        if (doc != null) {
            try {


                Element vast = (Element) doc.getElementsByTagName("VAST").item(0);

                vastAd.setVersion(vast.getAttribute("version"));

                Element ad = (Element) vast.getElementsByTagName("Ad").item(0);

                if (ad == null) {
                    Logger.logDebug(AdError.NO_AD.toString());
                    listener.onLoadError(AdError.NO_AD);

                } else {

                    vastAd.setAdId(ad.getAttribute("id"));


                    Element inLine = (Element) ad.getElementsByTagName("InLine").item(0);


                    Element systemElement = (Element) inLine.getElementsByTagName("AdSystem").item(0);
                    if (systemElement != null) {
                        vastAd.setAdSystem(systemElement.getTextContent());

                    }

                    Element titleElement = (Element) inLine.getElementsByTagName("AdTitle").item(0);
                    if (titleElement != null) {
                        vastAd.setAdTitle(titleElement.getTextContent());

                    }


                    Element descriptionElement = (Element) inLine.getElementsByTagName("Description").item(0);
                    if (descriptionElement != null) {
                        vastAd.setDescription(descriptionElement.getTextContent());

                    }


                    Element advertiserElement = (Element) inLine.getElementsByTagName("Advertiser").item(0);
                    if (advertiserElement != null) {
                        vastAd.setAdvertiser(advertiserElement.getTextContent());

                    }


                    Element creative = (Element) inLine.getElementsByTagName("Creative").item(0);

                    vastAd.setCreativeId(creative.getAttribute("id"));


                    Element linear = (Element) creative.getElementsByTagName("Linear").item(0);

                    vastAd.setSkipOffset(linear.getAttribute("skipoffset"));


                    Element durationElement = (Element) linear.getElementsByTagName("Duration").item(0);
                    if (durationElement != null) {

                        vastAd.setDuration(durationElement.getTextContent());
                    }

                    Element clickThrough = (Element) linear.getElementsByTagName("ClickThrough").item(0);
                    if (clickThrough != null) {
                        vastAd.setClickThrough(clickThrough.getTextContent());

                    }


                    NodeList fileElements = linear.getElementsByTagName("MediaFile");


                    // A missing or non-numeric width, height or bitrate is logged and left at the
                    // MediaFile default; the file keeps its delivery and type and is still added.
                    for (int y = 0; y < fileElements.getLength(); y++) {

                        Element fileElement = (Element) fileElements.item(y);

                        if (fileElement != null) {
                            MediaFile file = new MediaFile();

                            file.setDelivery(fileElement.getAttribute("delivery"));
                            file.setFormat(fileElement.getAttribute("type"));
                            try {
                                file.setWidth(Integer.parseInt(fileElement.getAttribute("width")));
                            } catch (NumberFormatException exp) {
                                Logger.logWarning(exp.getMessage());
                            }

                            try {
                                file.setHeight(Integer.valueOf(fileElement.getAttribute("height")));
                            } catch (NumberFormatException exp) {
                                Logger.logWarning(exp.getMessage());
                            }
                            try {
                                file.setBitrate(Integer.valueOf(fileElement.getAttribute("bitrate")));
                            } catch (NumberFormatException exp) {
                                Logger.logWarning(exp.getMessage());
                            }

                            file.setUrl(new URL(fileElement.getTextContent()));
                            vastAd.getMediaFiles().add(file);

                        }
                    }

                    // Document-wide collection runs after the inline fields. In a wrapper chain,
                    // these URLs add to those already gathered from earlier levels.
                    parseImpressions(doc);
                    parseErrors(doc);
                    parseTrackings(doc);
                    parseInteractions(doc);
                    // The ad is delivered only if it passes the reward check, which forceReward
                    // from loadXml also satisfies. Otherwise the caller gets NOT_REWARD_TYPE.
                    if (vastAd.isRewardType()) {
                        listener.onAdLoaded(adConfig, vastAd);
                    } else {
                        listener.onLoadError(AdError.NOT_REWARD_TYPE);
                    }


                }
            } catch (Exception exception) {
                Logger.logError(AdError.SERVER_ERROR, exception);
                listener.onLoadError(AdError.SERVER_ERROR);
            }
        }


    }


    /**
     * Cancels the fetch in flight, if there is one. Before the first fetch, or after onError or
     * onCancel cleared the task, this does nothing.
     */
    public void cancel() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Drops the ad and the settings so a failed chain leaves no partial VastAd, then reports the
     * error if a listener is set.
     */
    @Override
    public void onError(AdError error) {
        loadTask = null;
        vastAd = null;
        adConfig = null;
        if (listener != null) {
            Logger.logError(error);
            listener.onLoadError(error);
        }
    }

    public void loadXml(String contents) {
        // Forcing reward lets a directly supplied document pass the reward check whatever its
        // PublicationType. Headers are null here, so adConfig keeps its defaults.
        this.vastAd.setForceReward(true);
        onSuccess(null, contents);
    }

    public void loadUrl(URL url) {
        loadWrapper(url);
    }

    /**
     * The raw Map's values are read as lists of strings in applyHeaders. Any failure here, such as
     * non-XML input or a wrapper's malformed URL, is reported as SERVER_ERROR.
     */
    @Override
    public void onSuccess(Map headerFields, String xml) {
        Document doc;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // External DTDs and entities resolve to nothing, so parsing reads no file or URL.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            doc = builder.parse(new ByteArrayInputStream(xml.getBytes("utf-8")));

            applyHeaders(headerFields);
            parseAd(doc);

        } catch (Exception exception) {
            Logger.logError(AdError.SERVER_ERROR, exception);
            listener.onLoadError(AdError.SERVER_ERROR);
        }
    }

    /**
     * Clears state as onError does, but reports nothing to the listener.
     */
    @Override
    public void onCancel() {
        loadTask = null;
        vastAd = null;
        adConfig = null;
    }


    /**
     * onLoadError and onAdLoaded each end a load. resolveWrapperUrl is asked at every fetch, and
     * the URL it returns is the one requested.
     */
    public interface Callback {
        void onLoadError(AdError error);

        void onAdLoaded(AdSize adConfig, VastAd vastAd);

        URL resolveWrapperUrl(URL wrapperUrl);
    }

}
