package com.akamai.amp.config;

import android.content.Context;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.parser.feed.FeedParser;
import com.akamai.amp.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves the expressions a configured value may hold: #{media.x} reads property x of the media
 * being played (see {@link FeedParser#getStringPropertyByPath}), #{app.name} and #{app.version}
 * read the application's. An expression with no value is left as it is.
 */
public class JsEvaluator {

    private static final Pattern EXPRESSION = Pattern.compile("#\\{([a-zA-Z0-9_.]+)\\}");

    private MediaResource media;
    private String appName;
    private String appVersion;

    /** Makes the media's properties available to the expressions */
    public void createMediaJS(MediaResource mediaResource) {
        this.media = mediaResource;
    }

    /** Makes the application's name and version available to the expressions */
    public void createAppJS(Context context) {
        this.appName = String.valueOf(Utils.getApplicationName(context));
        this.appVersion = String.valueOf(Utils.getApplicationVersion(context));
    }

    /**
     * @return the text with each expression replaced by its value; null for null
     */
    public String evaluate(String text) {
        if (text == null || !text.contains("#{")) return text;
        Matcher m = EXPRESSION.matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String value = valueOf(m.group(1));
            m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(result);
        return result.toString();
    }

    private String valueOf(String expression) {
        if (expression.equals("app.name")) return appName;
        if (expression.equals("app.version")) return appVersion;
        if (expression.startsWith("media.") && media != null)
            return FeedParser.getStringPropertyByPath(expression, media);
        return null;
    }
}
