/*
 * A Serializable base that carries a classType string, plus a reflective helper that merges one
 * object's non-null public fields into another object.
 */
package garteto;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the server's models that name their own kind (CartItem sets classType).
 */
public class BaseModel<T> implements Serializable {

    public String classType;

    /**
     * Copies every public instance field of source that is not null into target (both of the same
     * class): how a model takes a newer copy from the server while keeping what the app set.
     */
    static void updateFields(Object target, Object source) {
        // Null arguments, or an object merged into itself, leave everything unchanged.
        if (target == null || source == null || target == source) return;
        // getFields lists public fields, inherited ones included; non-public fields are never
        // copied.
        for (Field f : target.getClass().getFields()) {
            int m = f.getModifiers();
            // Static fields are shared and final ones cannot be set, so both are skipped.
            if (Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
            try {
                Object v = f.get(source);
                // A null value leaves the target's field as it was. Primitives come back boxed and
                // are never null, so they are always copied: a source int of 0 overwrites a
                // target's 1.
                if (v != null) f.set(target, v);
            } catch (IllegalAccessException e) {
                // Rethrown unchecked, so callers need no catch.
                throw new IllegalStateException(e);
            }
        }
    }
}
