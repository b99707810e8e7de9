/*
 * Converts hashtags to and from a plain-ASCII form fit for file names, writing German umlauts and
 * ß as markers such as "&ue;".
 */
package com.dallaza.partypix.util;

public class HashtagUtil {

    public static final String NO_HASHTAG = "NO_HASHTAG";

    public static String decodeHashtag(String hashtag) {
        return hashtag.replace("&ae;", "ä")
                .replace("&Ae;", "Ä")
                .replace("&oe;", "ö")
                .replace("&Oe;", "Ö")
                .replace("&ue;", "ü")
                .replace("&Ue;", "Ü")
                .replace("&ss;", "ß");
    }

    public static String encodeHashtag(String hashtag) {
        // Umlauts are replaced before the non-ASCII strip, or they would be deleted. Other
        // non-ASCII letters are lost, so "Grüße Café" becomes "Gr&ue;&ss;e Caf". "&" and ";"
        // survive the last strip, which keeps the markers intact for decodeHashtag.
        return hashtag.replace("ä", "&ae;")
                .replace("Ä", "&Ae;")
                .replace("ö", "&oe;")
                .replace("Ö", "&Oe;")
                .replace("ü", "&ue;")
                .replace("Ü", "&Ue;")
                .replace("ß", "&ss;")
                .replaceAll("[^\\x00-\\x7F]", "")       //Entferne alles Non-Ascii
                .replaceAll("[\\\\/:*\"?<>|]", "");     //special characters nicht im hashtag
    }
}
