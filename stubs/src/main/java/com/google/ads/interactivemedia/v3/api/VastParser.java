/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a VAST document (one break: a pre-roll whose ads with a sequence attribute form a pod, or
 * else its first ad) or a VMAP document (one break per vmap:AdBreak, timeOffset "start", "end",
 * "HH:MM:SS[.mmm]" or "n%", with the ads in an AdTagURI or inline VASTAdData). Wrapper ads are
 * followed through VASTAdTagURI, up to 5 levels, keeping the wrapper's tracking. A URL in a
 * document may be relative to that document's URL. Read per Linear ad: Ad id, AdTitle, Description,
 * Survey, Duration, MediaFile (URL, type, bitrate), Impression, Error, Tracking events, and
 * Companion (width, height, StaticResource).
 */
final class VastParser {
    private static final int MAX_WRAPPER_DEPTH = 5;

    private final int timeoutMs;

    VastParser(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Parses a VAST or VMAP document into breaks, pre-roll first, then mid-rolls by time, post-roll
     * last. URLs in it may be relative to baseUrl, the document's own URL.
     */
    List<AdBreak> parse(String xml, String baseUrl) throws AdError {
        Element root = parseXml(xml);
        List<AdBreak> breaks = new ArrayList<AdBreak>();
        if ("VMAP".equals(local(root))) {
            for (Element eb : children(root, "AdBreak")) {
                AdBreak b = new AdBreak();
                b.breakId = eb.getAttribute("breakId");
                if (!readOffset(b, eb.getAttribute("timeOffset"))) {
                    continue;
                }
                try {
                    Element source = child(eb, "AdSource");
                    Element data = source == null ? null : child(source, "VASTAdData");
                    Element tag = source == null ? null : child(source, "AdTagURI");
                    if (data != null && child(data, "VAST") != null) {
                        readVast(child(data, "VAST"), baseUrl, b.ads, 0, null);
                    } else if (tag != null) {
                        String tagUrl = resolve(baseUrl, text(tag));
                        readVast(parseXml(load(tagUrl)), tagUrl, b.ads, 0, null);
                    }
                    if (b.ads.isEmpty()) {
                        throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_EMPTY_RESPONSE,
                                "Ad break " + b.breakId + " has no ads");
                    }
                } catch (AdError e) {
                    b.error = e;
                }
                breaks.add(b);
            }
        } else if ("VAST".equals(local(root))) {
            AdBreak b = new AdBreak();
            b.breakId = "preroll";
            readVast(root, baseUrl, b.ads, 0, null);
            if (b.ads.isEmpty()) {
                throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_EMPTY_RESPONSE,
                        "VAST response has no ads");
            }
            breaks.add(b);
        } else {
            throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_MALFORMED_RESPONSE,
                    "Root element " + root.getNodeName() + " is neither VAST nor VMAP");
        }
        Collections.sort(breaks, new Comparator<AdBreak>() {
            @Override
            public int compare(AdBreak a, AdBreak b) {
                return Double.compare(order(a), order(b));
            }
        });
        numberPods(breaks);
        return breaks;
    }

    private static double order(AdBreak b) {
        if (b.isPostroll()) {
            return Double.MAX_VALUE;
        }
        return b.percent >= 0 ? 1e9 + b.percent : b.timeOffset;
    }

    /** Gives each ad its AdPodInfo: pod index 0 pre-roll, 1.. mid-rolls, -1 post-roll. */
    private static void numberPods(List<AdBreak> breaks) {
        int mid = 1;
        for (AdBreak b : breaks) {
            int podIndex = b.isPreroll() ? 0 : b.isPostroll() ? -1 : mid++;
            double total = 0;
            for (Ad ad : b.ads) {
                total += ad.duration;
            }
            for (int i = 0; i < b.ads.size(); i++) {
                b.ads.get(i).adPodInfo = new AdPodInfo(i + 1, b.ads.size(), podIndex, total,
                        b.percent >= 0 ? -2 : b.timeOffset);
            }
        }
    }

    private static boolean readOffset(AdBreak b, String offset) {
        offset = offset == null ? "" : offset.trim();
        if ("start".equals(offset)) {
            b.timeOffset = 0;
        } else if ("end".equals(offset)) {
            b.timeOffset = AdBreak.POSTROLL;
        } else if (offset.endsWith("%")) {
            b.percent = Double.parseDouble(offset.substring(0, offset.length() - 1));
        } else if (offset.contains(":")) {
            b.timeOffset = parseTime(offset);
        } else {
            // positional (#n) offsets are not read
            return false;
        }
        return true;
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" to seconds. */
    static double parseTime(String s) {
        String[] p = s.trim().split(":");
        double sec = 0;
        for (String part : p) {
            sec = sec * 60 + Double.parseDouble(part.trim());
        }
        return sec;
    }

    private String load(String url) throws AdError {
        try {
            return Net.fetch(url, timeoutMs);
        } catch (IOException e) {
            throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LOAD_TIMEOUT,
                    "Ad tag " + url + " failed to load: " + e.getMessage());
        }
    }

    /**
     * Adds the VAST's playable ads to out: the ads with a sequence attribute in sequence order (a
     * pod), or else the first ad. A wrapper's tracking is added to the ads it leads to.
     */
    private void readVast(Element vast, String base, List<Ad> out, int depth, Ad wrapperTracking) throws AdError {
        List<Element> ads = children(vast, "Ad");
        List<Element> pod = new ArrayList<Element>();
        for (Element e : ads) {
            if (e.getAttribute("sequence").length() > 0) {
                pod.add(e);
            }
        }
        if (pod.isEmpty() && !ads.isEmpty()) {
            pod.add(ads.get(0));
        }
        Collections.sort(pod, new Comparator<Element>() {
            @Override
            public int compare(Element a, Element b) {
                return Integer.compare(seq(a), seq(b));
            }
        });
        for (Element e : pod) {
            Element inline = child(e, "InLine");
            Element wrapper = child(e, "Wrapper");
            if (inline != null) {
                Ad ad = readInline(e, inline, base);
                if (wrapperTracking != null) {
                    merge(wrapperTracking, ad);
                }
                out.add(ad);
            } else if (wrapper != null) {
                if (depth >= MAX_WRAPPER_DEPTH) {
                    throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_TOO_MANY_REDIRECTS,
                            "More than " + MAX_WRAPPER_DEPTH + " wrappers");
                }
                Ad tracking = new Ad();
                readTracking(wrapper, tracking, base);
                if (wrapperTracking != null) {
                    merge(wrapperTracking, tracking);
                }
                Element uri = child(wrapper, "VASTAdTagURI");
                if (uri != null) {
                    String uriUrl = resolve(base, text(uri));
                    readVast(parseXml(load(uriUrl)), uriUrl, out, depth + 1, tracking);
                }
            }
        }
    }

    private static int seq(Element e) {
        try {
            return Integer.parseInt(e.getAttribute("sequence").trim());
        } catch (NumberFormatException x) {
            return Integer.MAX_VALUE;
        }
    }

    private Ad readInline(Element adElement, Element inline, String base) {
        Ad ad = new Ad();
        ad.adId = adElement.getAttribute("id");
        ad.title = text(child(inline, "AdTitle"));
        ad.description = text(child(inline, "Description"));
        ad.surveyUrl = text(child(inline, "Survey"));
        readTracking(inline, ad, base);
        Element linear = first(inline, "Linear");
        if (linear != null) {
            ad.duration = parseTime(text(child(linear, "Duration")).isEmpty() ? "0" : text(child(linear, "Duration")));
            Element media = child(linear, "MediaFiles");
            if (media != null) {
                for (Element mf : children(media, "MediaFile")) {
                    ad.mediaFiles.add(new String[] {resolve(base, text(mf)), mf.getAttribute("type"), mf.getAttribute("bitrate")});
                }
            }
        }
        for (Element comp : all(inline, "Companion")) {
            Element res = child(comp, "StaticResource");
            ad.companions.add(new String[] {comp.getAttribute("width"), comp.getAttribute("height"),
                    res == null ? "" : resolve(base, text(res))});
        }
        if (ad.adId.isEmpty()) {
            ad.adId = ad.title;
        }
        return ad;
    }

    /** Impression, Error and every Tracking element under e. */
    private static void readTracking(Element e, Ad ad, String base) {
        for (Element i : all(e, "Impression")) {
            ad.impressions.add(resolve(base, text(i)));
        }
        for (Element i : all(e, "Error")) {
            ad.errorUrls.add(resolve(base, text(i)));
        }
        for (Element t : all(e, "Tracking")) {
            String event = t.getAttribute("event");
            if (!ad.tracking.containsKey(event)) {
                ad.tracking.put(event, new ArrayList<String>());
            }
            ad.tracking.get(event).add(resolve(base, text(t)));
        }
    }

    private static void merge(Ad from, Ad to) {
        to.impressions.addAll(from.impressions);
        to.errorUrls.addAll(from.errorUrls);
        for (String event : from.tracking.keySet()) {
            if (!to.tracking.containsKey(event)) {
                to.tracking.put(event, new ArrayList<String>());
            }
            to.tracking.get(event).addAll(from.tracking.get(event));
        }
    }

    /** url read against base (the URL of the document it is in), or url itself when that fails. */
    private static String resolve(String base, String url) {
        try {
            return base == null ? url : new URL(new URL(base), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    private static Element parseXml(String xml) throws AdError {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            DocumentBuilder b = f.newDocumentBuilder();
            Document d = b.parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));
            return d.getDocumentElement();
        } catch (Exception e) {
            throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_MALFORMED_RESPONSE,
                    "Ad response is not valid XML: " + e.getMessage());
        }
    }

    /** Element name without its namespace prefix. */
    private static String local(Node n) {
        String name = n.getNodeName();
        int i = name.indexOf(':');
        return i >= 0 ? name.substring(i + 1) : name;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<Element>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element && name.equals(local(n))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static Element child(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    /** All descendants named name, in document order. */
    private static List<Element> all(Element parent, String name) {
        List<Element> out = new ArrayList<Element>();
        NodeList nl = parent.getElementsByTagName("*");
        for (int i = 0; i < nl.getLength(); i++) {
            if (name.equals(local(nl.item(i)))) {
                out.add((Element) nl.item(i));
            }
        }
        return out;
    }

    private static Element first(Element parent, String name) {
        List<Element> l = all(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }
}
