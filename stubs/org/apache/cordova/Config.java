// Stand-in for the Cordova 3.4-style framework the app is written against; not the real library.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The plugin registry from res/xml/config.xml:
 * <feature name="X"><param name="android-package" value="fully.qualified.Class"/></feature>
 */
public class Config {

	private static final String TAG = "Config";
	private static final Map<String, String> PLUGINS = new HashMap<String, String>();

	public static synchronized void init(Activity activity) {
		int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
		if (id == 0) {
			Log.w(TAG, "res/xml/config.xml not found");
			return;
		}
		XmlResourceParser xml = activity.getResources().getXml(id);
		try {
			String feature = null;
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				// Only feature entries are read; Cordova's own parser also takes preferences,
				// access origins and the start page from this file.
				if (event == XmlPullParser.START_TAG && "feature".equals(xml.getName())) {
					feature = xml.getAttributeValue(null, "name");
				} else if (event == XmlPullParser.START_TAG && "param".equals(xml.getName()) && feature != null
						&& "android-package".equals(xml.getAttributeValue(null, "name"))) {
					PLUGINS.put(feature, xml.getAttributeValue(null, "value"));
				} else if (event == XmlPullParser.END_TAG && "feature".equals(xml.getName())) {
					feature = null;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			Log.e(TAG, "cannot read res/xml/config.xml", e);
		} finally {
			xml.close();
		}
	}

	/** The plugin class registered for a service name, or null. */
	public static synchronized String getPluginClass(String service) {
		return PLUGINS.get(service);
	}
}
