/*
 * Builds the list of settings headers shown by the base settings activity. addHeaders parses the
 * pref_headers XML into HeaderItem entries, taking each title, icon and summary from styled
 * attributes. It then inserts a cloud-sync item at index 2 and a subscriptions item at index 5.
 * The cloud-sync item carries a fragment class name in its summary, and the subscriptions item
 * carries a view intent.
 */
package com.talvenix.running.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;

import com.talvenix.running.R;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.activities.SettingsActivityBase;
import com.talvenix.sportsprofile.fragments.settings.SettingsCloudFragment;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import unnamed.Styleables;

public class SettingsActivity extends SettingsActivityBase {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        int theme = Theme.getThemeResId(this);
        if (theme != 0) {
            setTheme(theme);
        }
        themeApplied = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void addHeaders(ArrayList target) {
        // try-with-resources closes the parser even if parsing throws.
        try (XmlResourceParser parser = getResources().getXml(R.xml.pref_headers)) {
            final AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            // Skips ahead to the first start tag, which must be the root element. A wrong root
            // throws, and the catch below only prints the error, so the insertions at the end
            // still run.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                    && type != XmlPullParser.START_TAG) {
            }

            String nodeName = parser.getName();
            if (!"preference-headers".equals(nodeName)) {
                throw new RuntimeException(
                        "XML document must start with <preference-headers> tag; found"
                                + nodeName + " at " + parser.getPositionDescription());
            }

            // The root's depth marks where the loop stops: at the end tag back at this depth, or
            // at the end of the document.
            final int depth = parser.getDepth();

            while (((type = parser.next()) != XmlPullParser.END_DOCUMENT)
                    && ((type != XmlPullParser.END_TAG) || (parser.getDepth() > depth))) {
                // Only start tags go on; end tags and text are skipped.
                if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) {
                    continue;
                }

                nodeName = parser.getName();

                if ("header".equals(nodeName)) {
                    SettingsActivityBase.HeaderItem header = new SettingsActivityBase.HeaderItem();
                    try (TypedArray sa = obtainStyledAttributes(attrs, Styleables.preferenceHeader)) {
                        // Index 2 holds the title. A string that comes from a resource is stored
                        // as titleResId; a literal string is stored in title.
                        TypedValue tv = sa.peekValue(2);
                        if (tv != null && tv.type == TypedValue.TYPE_STRING) {
                            if (tv.resourceId != 0) {
                                header.titleResId = tv.resourceId;
                            } else {
                                header.title = tv.string;
                            }
                        }
                        // Index 1 gives the icon, with 0 when it is absent. Index 0 gives the
                        // summary.
                        header.iconResId = sa.getResourceId(1, 0);
                        header.summary = sa.getString(0);
                    }
                    target.add(header);
                } else {
                    // Any element other than "header" is skipped together with all its children,
                    // up to its own end tag.
                    int nestedDepth = parser.getDepth();
                    while (((type = parser.next()) != XmlPullParser.END_DOCUMENT)
                            && ((type != XmlPullParser.END_TAG) || (parser.getDepth() > nestedDepth))) {
                        // skip the unknown element with all its children
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // добавим пункт облачной синхронизации
        SettingsActivityBase.HeaderItem itemCloudConnection = new SettingsActivityBase.HeaderItem();
        itemCloudConnection.titleResId = R.string.pref_cloud_sync;
        itemCloudConnection.iconResId = R.drawable.cloud_24;
        itemCloudConnection.summary = SettingsCloudFragment.class.getName();
        // add(2) needs at least 2 parsed headers. After this insert, add(5) needs the list to hold
        // at least 5 items, which means at least 4 parsed headers; otherwise it throws
        // IndexOutOfBoundsException. For example, headers A through F become A B Cloud C D Subs E
        // F.
        target.add(2, itemCloudConnection);

        Uri webpage = Uri.parse("https://play.google.com/store/account/subscriptions");
        // ACTION_VIEW opens the subscription-management web page in a browser or a matching app.
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        SettingsActivityBase.HeaderItem itemSubs = new SettingsActivityBase.HeaderItem();
        itemSubs.titleResId = R.string.subscriptions;
        itemSubs.iconResId = R.drawable.subscriptions_24;
        itemSubs.intent = intent;
        target.add(5, itemSubs);
    }
}
