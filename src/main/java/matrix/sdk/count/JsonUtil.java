/*
 * Wraps the queued rows for an upload: each map becomes one JSON object whose values are all
 * strings.
 */
package matrix.sdk.count;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

class JsonUtil {

    /**
     * One JSON object per queued row, in the order given.
     */
    static JSONArray jsonEnclose(List<Map<String, String>> list) {
        return new JSONArray(list);
    }
}
