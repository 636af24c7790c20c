/*
 * Parses a handshake JSON text into a session id, an array of upgrade names and two ping timing
 * values. A missing key or a value of the wrong type makes the constructor throw JSONException, so
 * no partly filled object is returned.
 */
package engineio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HandshakeData {
    public String sessionId;
    public String[] upgrades;
    public long pingInterval;
    public long pingTimeout;

    public HandshakeData(String data) throws JSONException {
        JSONObject obj = new JSONObject(data);
        JSONArray upgradesArray = obj.getJSONArray("upgrades");
        int upgradesLength = upgradesArray.length();
        String[] upgradesTemp = new String[upgradesLength];
        for (int i = 0; i < upgradesLength; i++) {
            upgradesTemp[i] = upgradesArray.getString(i);
        }

        this.sessionId = obj.getString("sid");
        this.upgrades = upgradesTemp;
        this.pingInterval = obj.getLong("pingInterval");
        this.pingTimeout = obj.getLong("pingTimeout");
    }
}
