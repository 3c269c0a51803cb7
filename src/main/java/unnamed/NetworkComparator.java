/*
 * Orders networks by ascending "Priority", missing counting as 0, then by "Name" with
 * case-sensitive String order, missing counting as empty; for example, Priority 1 "B" sorts before
 * Priority 2 "A", and equal priorities put "A" before "B".
 */
package unnamed;

import org.json.JSONObject;

import java.util.Comparator;

/** Networks by Priority, then by Name. */
public class NetworkComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject a, JSONObject b) {
        int c = Integer.compare(a.optInt("Priority"), b.optInt("Priority"));
        return c != 0 ? c : a.optString("Name").compareTo(b.optString("Name"));
    }
}
