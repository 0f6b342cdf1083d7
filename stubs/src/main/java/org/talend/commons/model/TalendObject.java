/*
 * STAND-IN for the maker's licence object, which can't be had here. No licence can be verified here
 * and no key is made: both constructors refuse every licence file and every licence string with an
 * IOException that says so. The other members read the decoded properties, plainly.
 * (org.json is relocated to org.talend.json when this bundle is packaged.)
 */
package org.talend.commons.model;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalendObject {

    private static final String REFUSED = "Licence refused: no licence can be verified by this build";

    private final JSONObject properties = new JSONObject();

    public TalendObject(File licenceFile) throws IOException {
        throw new IOException(REFUSED + " (" + licenceFile + ")");
    }

    public TalendObject(String licence) throws IOException {
        throw new IOException(REFUSED);
    }

    public JSONObject getProperties() {
        return properties;
    }

    public boolean has(String key) {
        return properties.has(key);
    }

    /**
     * A "parent/key" path reads the key inside the parent object.
     */
    public String getString(String path) {
        int slash = path.indexOf('/');
        if (slash < 0) {
            return properties.getString(path);
        }
        return properties.getJSONObject(path.substring(0, slash)).getString(path.substring(slash + 1));
    }

    public int getInt(String key) {
        return properties.getInt(key);
    }

    public Date getDate(String key) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(getString(key));
    }

    public boolean isExpired(String key) throws ParseException {
        return getDate(key).before(new Date());
    }

    public JSONArray getPlugins() {
        return properties.optJSONArray("plugins");
    }

    /**
     * True when the array under key lists the value.
     */
    public boolean isAvailable(String key, String value) {
        JSONArray values = properties.optJSONArray(key);
        for (int i = 0; values != null && i < values.length(); i++) {
            if (value.equals(values.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
