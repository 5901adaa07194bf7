/*
 * Wraps one Gson instance that turns JSON text into an object of a class the caller names.
 */
package json;

import com.google.gson.Gson;

public class JsonParser {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
