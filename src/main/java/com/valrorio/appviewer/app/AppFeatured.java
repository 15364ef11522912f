/*
 * Holds the home page's featured content: an image URL, a layout style, a logo size and a list of
 * links. fromJSON fills one instance from JSON and treats each part differently when it is missing
 * or wrong. An unknown style throws, a bad logo size is logged and the default kept, and links are
 * appended in array order.
 */
package com.valrorio.appviewer.app;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AppFeatured
{
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("AppFeatured");

    /**
     * Each style is matched by its server string, not by name or ordinal; GLASS, for example,
     * corresponds to "home_style_3".
     */
    public enum Style
    {
        CLASSIC("home_style_1"),
        GLASS("home_style_3"),
        SMOKY_GLASS("home_style_2"),
        FROSTED_GLASS("home_style_4"),
        IMAGE_GRID("home_style_5");

        private String style;

        Style(String style)
        {
            this.style = style;
        }

        /**
         * Linear search over all values. An unmatched string, including null, throws
         * IllegalStateException. That is not a JSONException, so it propagates out of fromJSON and
         * App.fromJSON.
         */
        static Style fromStyle(String styleStr)
        {
            Style foundStyle = null;
            for(Style style:values())
            {
                if(style.style.equals(styleStr))
                {
                    foundStyle = style;
                    break;
                }
            }
            if(foundStyle==null) throw new IllegalStateException("Style " + styleStr + " not supported for the home page");
            return foundStyle;
        }
    }

    public enum LogoSize
    {
        HALF_WIDTH,
        FULL_WIDTH
    }

    private String imageUrl;
    private Style style;
    /**
     * The logo size defaults to HALF_WIDTH when the JSON omits it or gives a value that cannot be
     * parsed.
     */
    private LogoSize logoSize = LogoSize.HALF_WIDTH;
    private List<Link> links = new ArrayList<>();

    public static AppFeatured fromJSON(JSONObject jsonObject) throws JSONException
    {
        AppFeatured appFeatured = new AppFeatured();
        // optString stores "" rather than null when "image" is absent. style is only set when the
        // key exists, so it can stay null.
        appFeatured.setImageUrl(jsonObject.optString("image"));
        if(jsonObject.has("style"))
        {
            appFeatured.setStyle(Style.fromStyle(jsonObject.getString("style")));
        }
        if(jsonObject.has("links"))
        {
            JSONArray jsonLinks = jsonObject.getJSONArray("links");
            for(int i=0;i<jsonLinks.length();i++)
            {
                JSONObject jsonLink = (JSONObject) jsonLinks.get(i);
                appFeatured.addLink(Link.fromJSON(jsonLink));
            }
        }

        if(jsonObject.has("logo_size"))
        {
            try
            {
                // Locale.ENGLISH keeps upper-casing independent of the device locale, so
                // "full_width" always becomes FULL_WIDTH. Any failure here is caught and logged,
                // and HALF_WIDTH is kept.
                appFeatured.setLogoSize(LogoSize.valueOf(jsonObject.getString("logo_size").toUpperCase(Locale.ENGLISH)));
            }
            catch(Exception e)
            {
                LOG.e("Error parsing logo size",e);
            }
        }

        return appFeatured;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public List<Link> getLinks()
    {
        return links;
    }

    public void addLink(Link link)
    {
        this.links.add(link);
    }

    public Style getStyle()
    {
        return style;
    }

    public void setStyle(Style style)
    {
        this.style = style;
    }

    public LogoSize getLogoSize()
    {
        return logoSize;
    }

    public void setLogoSize(LogoSize logoSize)
    {
        this.logoSize = logoSize;
    }

    @Override public String toString()
    {
        return "AppFeatured{" +
            "imageUrl='" + imageUrl + '\'' +
            ", links=" + links +
            '}';
    }
}
