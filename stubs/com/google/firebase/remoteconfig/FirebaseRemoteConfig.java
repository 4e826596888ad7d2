// Stand-in for Firebase Remote Config (not served here): there is no server, so the values are
// the defaults the app ships as an XML resource (<defaultsMap><entry><key/><value/></entry>...).
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> values = new HashMap<>();
    FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The settings are kept but nothing here reads them, where the library applies them to
     * fetches.
     */
    public void a(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Sets the defaults from an XML resource of the running application. */
    public void a(int xmlRes) throws XmlPullParserException, IOException {
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(xmlRes);
        String key = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals("key")) key = parser.nextText();
            else if (parser.getName().equals("value")) values.put(key, parser.nextText());
        }
        parser.close();
    }

    /** Fetch and activate: with no server the defaults are what is active, so it succeeds at once. */
    public Task<Boolean> c() {
        // Returns an already completed task, so listeners on it fire with no fetch and no wait,
        // unlike the library's fetch.
        return Tasks.forResult(true);
    }

    /** String value, "" when the key has none. */
    public String b(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /** Long value, 0 when the key has none or it is no number. */
    public long a(String key) {
        try {
            return Long.parseLong(b(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
