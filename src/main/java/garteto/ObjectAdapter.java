/*
 * Gson adapter that hands both directions to a second Gson with no adapters registered, so each
 * type it is registered for gets Gson's default reflective mapping of its fields by name.
 */
package garteto;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * The Gson adapter AppMediator registers for each type it saves or reads: the object is written
 * and read field by field with a plain Gson (not the Gson it is registered in, which would call
 * this adapter again).
 */
public class ObjectAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {
    /**
     * One shared instance with nothing registered, so nested fields are also mapped by Gson's
     * defaults and never come back through this adapter.
     */
    private static final Gson plain = new Gson();

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        // The context is not used, and typeOfSrc isn't passed on, so the runtime class of src
        // decides which fields are written.
        return plain.toJsonTree(src);
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // typeOfT is passed through, so a generic target type keeps its type arguments when read
        // back.
        return plain.fromJson(json, typeOfT);
    }
}
