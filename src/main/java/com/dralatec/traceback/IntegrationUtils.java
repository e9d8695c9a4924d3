package com.dralatec.traceback;

import android.net.Uri;

import com.dralatec.traceback.attribution.FieldDefinitionData;
import com.dralatec.traceback.attribution.ProductionBuild;
import com.dralatec.traceback.attribution.TraceLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Shared by the integrations: field search by reflection, JSON copies and error reports.
 */
public final class IntegrationUtils {

    /**
     * A field found on an object, with the object that holds it and the value it had.
     */
    public static final class ObjectField {
        /**
         * The value is read once during the search and is not refreshed. Only setValue updates it.
         */
        private final Field field;
        private final Object owner;
        private Object value;

        private ObjectField(Field field, Object owner, Object value) {
            this.field = field;
            this.owner = owner;
            this.value = value;
        }

        public final Field getField() {
            return field;
        }

        public final Object getValue() {
            return value;
        }

        /**
         * Writes a new value into the field of the object that holds it.
         */
        public final void setValue(Object value) throws IllegalAccessException {
            // The field may come from any search, so it is made accessible again before every
            // write.
            field.setAccessible(true);
            field.set(owner, value);
            this.value = value;
        }
    }

    /**
     * Tells whether a field is the one a nested search looks for.
     */
    public interface ObjectFieldChecker {
        boolean check(ObjectField field);
    }

    /**
     * Gives the fields of an object that a nested search checks.
     */
    public interface FieldGetter {
        Field[] get(Object object);
    }

    private IntegrationUtils() {
    }

    public static FieldDefinitionBuilder createFieldDefBuilder() {
        return new FieldDefinitionData.FieldDefinitionBuilderImpl();
    }

    /**
     * All fields of the class (and of its superclasses, as far as the definition says)
     * that fit the definition, made accessible, without the first {@code getSkipFields()} of them.
     */
    public static Field[] getFields(Class cls, FieldDefinition definition) {
        // Fields come in order: the class first, then each superclass.
        List<Field> found = new ArrayList<Field>();
        int skip = definition.getSkipFields();
        int level = 0;
        // Fields declared by Object are never searched.
        while (cls != null && cls != Object.class) {
            for (Field field : cls.getDeclaredFields()) {
                if (!matches(field, definition)) {
                    continue;
                }
                // A field that cannot be made accessible is left out and does not count toward the
                // skip.
                try {
                    field.setAccessible(true);
                } catch (RuntimeException e) {
                    continue;
                }
                // The skip counts across the whole hierarchy. With getSkipFields() == 2, the first
                // two matching fields are dropped, even when the second comes from a superclass.
                if (skip > 0) {
                    skip--;
                    continue;
                }
                found.add(field);
            }
            // A negative limit means no limit. A limit of 0 searches only the class itself, and 1
            // adds its direct superclass.
            if (!definition.shouldSearchInSuperclass()
                    || (definition.getSuperLevelLimit() >= 0 && level >= definition.getSuperLevelLimit())) {
                break;
            }
            cls = cls.getSuperclass();
            level++;
        }
        return found.toArray(new Field[found.size()]);
    }

    /**
     * All fields declared by the object's class, made accessible.
     */
    public static Field[] getFields(Object object) {
        return getFields(object, false);
    }

    /**
     * All fields of the object's class, and of its superclasses if asked, made accessible.
     */
    public static Field[] getFields(Object object, boolean searchInSuperclass) {
        return getFields(object.getClass(), createFieldDefBuilder().searchInSuperclass(searchInSuperclass).build());
    }

    /**
     * The first field that fits the definition, or null.
     */
    public static Field getField(Class cls, FieldDefinition definition) {
        Field[] fields = getFields(cls, definition);
        return fields.length > 0 ? fields[0] : null;
    }

    /**
     * The first field of exactly this type in the class or its superclasses, or null.
     */
    public static Field getFirstFieldOfType(Class cls, Class type) {
        return getField(cls, createFieldDefBuilder().setTypeToFind(type).searchInSuperclass(true).build());
    }

    /**
     * The first field of this type (exactly, or any type assignable to it) in the class or its superclasses, or null.
     */
    public static Field getFirstFieldOfType(Class cls, Class type, boolean exactType) {
        return getField(cls, createFieldDefBuilder().setTypeToFind(type).searchForExactType(exactType)
                .searchInSuperclass(true).build());
    }

    /**
     * The first field of exactly this type in the class or its superclasses that has all the
     * modifiers to include and none of the modifiers to exclude, or null.
     */
    public static Field getFirstFieldOfType(Class cls, Class type, int modifiersToInclude, int modifiersToExclude) {
        return getField(cls, createFieldDefBuilder().setTypeToFind(type).addModifiersToInclude(modifiersToInclude)
                .addModifiersToExclude(modifiersToExclude).searchInSuperclass(true).build());
    }

    /**
     * The first field of exactly this type in the object's class or its superclasses, or null.
     */
    public static Field getFirstFieldOfType(Object object, Class type) {
        return getFirstFieldOfType(object.getClass(), type);
    }

    private static boolean matches(Field field, FieldDefinition definition) {
        Class type = definition.getTypeToFind();
        if (type != null) {
            // An exact search for int.class matches only int fields. An assignable search for
            // Object matches every reference field but no primitive field.
            if (definition.shouldSearchForExactType()) {
                if (!type.equals(field.getType())) {
                    return false;
                }
            } else if (!type.isAssignableFrom(field.getType())) {
                return false;
            }
        }
        int modifiers = field.getModifiers();
        // The field needs every include bit and no exclude bit. With 0 for both, any field passes.
        if ((modifiers & definition.getModifiersToInclude()) != definition.getModifiersToInclude()
                || (modifiers & definition.getModifiersToExclude()) != 0) {
            return false;
        }
        // Ignored types are compared exactly, so a subclass of an ignored type still matches.
        return !definition.getTypesToIgnore().contains(field.getType());
    }

    /**
     * Searches the object's fields, and the fields of their values, for the first field that the
     * checker accepts. The getter gives each object's fields; values are searched into only when
     * their class name starts with one of the given package names, and only to the given depth
     * (1: the object's own fields). Nearer fields are found first.
     */
    public static ObjectField getObjectField(Object object, ObjectFieldChecker checker, FieldGetter getter,
                                             List<String> packages, int depth) {
        return getObjectField(object, checker, getter, packages, depth, true);
    }

    /**
     * As above; unless anyRootClass is set, the object's own class name must start with one of the
     * package names too.
     */
    public static ObjectField getObjectField(Object object, ObjectFieldChecker checker, FieldGetter getter,
                                             List<String> packages, int depth, boolean anyRootClass) {
        // The root's class is tested only when anyRootClass is false. A depth of 0 or less returns
        // null without checking any field.
        if (object == null || (!anyRootClass && !inPackages(object, packages))) {
            return null;
        }
        // The set compares by identity, which stops loops through cycles. Two equal but distinct
        // values are both searched.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        visited.add(object);
        List<Object> level = new ArrayList<Object>();
        level.add(object);
        // Each pass is one level of a breadth-first search, so every field at depth 1 is checked
        // before any field at depth 2.
        for (int i = 0; i < depth && !level.isEmpty(); i++) {
            List<Object> nextLevel = new ArrayList<Object>();
            for (Object owner : level) {
                Field[] fields;
                try {
                    fields = getter.get(owner);
                } catch (Throwable e) {
                    continue;
                }
                if (fields == null) {
                    continue;
                }
                for (Field field : fields) {
                    Object value;
                    try {
                        field.setAccessible(true);
                        value = field.get(owner);
                    } catch (Throwable e) {
                        continue;
                    }
                    ObjectField objectField = new ObjectField(field, owner, value);
                    // The checker sees every readable field, including null values and values
                    // outside the packages. The package test only limits which values are searched
                    // into. Exceptions from the checker are not caught.
                    if (checker.check(objectField)) {
                        return objectField;
                    }
                    // With an empty package list, only the root's own fields are checked.
                    if (value != null && inPackages(value, packages) && visited.add(value)) {
                        nextLevel.add(value);
                    }
                }
            }
            level = nextLevel;
        }
        return null;
    }

    private static boolean inPackages(Object value, List<String> packages) {
        String className = value.getClass().getName();
        for (String name : packages) {
            // This is a plain prefix test. "com.ab" also matches classes in "com.abc".
            if (className.startsWith(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The value of the first String field of the object (or its superclasses) that matches the regular expression, or null.
     */
    public static String getFirstString(Object object, String pattern) {
        // An invalid pattern throws PatternSyntaxException. The whole value must match, not just a
        // part of it.
        Pattern compiled = Pattern.compile(pattern);
        for (Field field : getFields(object, true)) {
            if (!field.getType().equals(String.class)) {
                continue;
            }
            try {
                String value = (String) field.get(object);
                if (value != null && compiled.matcher(value).matches()) {
                    return value;
                }
            } catch (Exception e) {
                // not readable: try the next field
            }
        }
        return null;
    }

    /**
     * The decoded value of a query parameter of the URL, or null.
     */
    public static String getQueryParameter(String url, String name) {
        try {
            // A null URL or an opaque one such as "mailto:x" throws, and this returns null.
            return Uri.parse(url).getQueryParameter(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A copy of the object's entries (an empty object for null).
     */
    public static JSONObject copyJSONObject(JSONObject source) {
        // The copy is shallow: nested objects and arrays are shared with the source.
        JSONObject copy = new JSONObject();
        copyJSONEntries(copy, source);
        return copy;
    }

    /**
     * A copy of the object's entries, without its timestamp if asked, so that it can later be
     * merged into another event without changing that event's time.
     */
    public static JSONObject copyJSONObject(JSONObject source, boolean withoutTimestamp) {
        JSONObject copy = copyJSONObject(source);
        if (withoutTimestamp) {
            copy.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
        }
        return copy;
    }

    /**
     * Puts every entry of the source into the target, replacing entries with the same key.
     */
    public static void copyJSONEntries(JSONObject target, JSONObject source) {
        // A null target or source makes this do nothing.
        if (target == null || source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException e) {
                // a key that cannot be copied is left out
            }
        }
    }

    /**
     * True in a production build of the app (see ProductionBuild).
     */
    public static boolean isProductionBuild() {
        return ProductionBuild.isActive();
    }

    /**
     * Logs an error that an integration caught and reports it; never throws.
     */
    public static void sendErrorForIntegration(String tag, String message, String location, Throwable error) {
        // Everything is caught so that a failing log never reaches the integration that reported
        // the error.
        try {
            LogUtils.LogError(tag, message, error);
            TraceLogger.logWithTrace(tag, message, location, error);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A missing "activity_class" or "integration_id" gives "", and "exact_class_only" defaults to
     * false. A missing "javascript" gives null, which means no script.
     */
    public static void setupActivityListener(JSONObject info) {
        com.dralatec.traceback.attribution.ActivityTracker.trackActivity(info.optString("activity_class"),
                info.optString("integration_id"), info.optString("javascript", null), info.optBoolean("exact_class_only"));
    }

    public static void setupViewListeners(JSONObject info) {
        com.dralatec.traceback.attribution.ActivityTracker.watchViews(info.optString("view_class_name"),
                info.optString("integration_id"), info.optString("javascript", null), info.optBoolean("exact_class_only"));
    }
}
