// Part of the in-memory Firestore stand-in (Firebase is not served here): maps app objects to and
// from documents by reflection. Properties are public getters (getX / isX for booleans), setters
// and public fields; @PropertyName renames, @DocumentId is filled on read and never stored,
// @ServerTimestamp turns a null into the commit time. The annotations are also found on Kotlin's
// private backing fields. Reading needs a no-argument constructor.
package com.google.firebase.firestore;

import android.util.Log;

import com.google.firebase.Timestamp;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class BeanMapper {
    private static final String TAG = "FirestoreMapper";
    private static final Map<Class<?>, Map<String, Prop>> PROPS = new ConcurrentHashMap<>();

    private BeanMapper() {}

    private static final class Prop {
        String name;
        Method getter;
        Method setter;
        Field field;
        boolean documentId;
        boolean serverTimestamp;
    }

    /** An object's properties as a (not yet encoded) map; @DocumentId left out, null @ServerTimestamp marked. */
    static Map<String, Object> serialize(Object bean) {
        Map<String, Object> out = new HashMap<>();
        for (Prop p : props(bean.getClass()).values()) {
            // No @Exclude check is made anywhere here, so unlike Firestore's mapper every public
            // getter and field is written.
            if (p.documentId || (p.getter == null && p.field == null)) continue;
            Object value;
            try {
                value = p.getter != null ? p.getter.invoke(bean) : p.field.get(bean);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Could not read property " + p.name + " of " + bean.getClass().getName(), e);
            }
            if (value == null && p.serverTimestamp) value = FieldValue.serverTimestamp();
            out.put(p.name, Values.encode(value));
        }
        return out;
    }

    static <T> T deserialize(Map<String, Object> data, Class<T> cls, DocumentReference ref) {
        T obj;
        try {
            Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            obj = ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + cls.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create " + cls.getName(), e);
        }
        Map<String, Prop> props = props(cls);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Prop p = props.get(e.getKey());
            // A stored field named like the @DocumentId property is quietly skipped here, whereas
            // Firestore's mapper throws for it.
            if (p != null && p.documentId) continue;
            if (p == null || (p.setter == null && p.field == null)) {
                Log.w(TAG, "No setter/field for " + e.getKey() + " found on class " + cls.getName());
                continue;
            }
            if (p.setter != null) {
                assign(obj, p, convert(e.getValue(), p.setter.getGenericParameterTypes()[0], p.name));
            } else {
                assign(obj, p, convert(e.getValue(), p.field.getGenericType(), p.name));
            }
        }
        if (ref != null) {
            for (Prop p : props.values()) {
                if (!p.documentId) continue;
                Class<?> type = p.setter != null ? p.setter.getParameterTypes()[0] : p.field != null ? p.field.getType() : null;
                // A @DocumentId property of any other type is silently left unset here, whereas
                // Firestore's mapper rejects such a property.
                if (type == DocumentReference.class) assign(obj, p, ref);
                else if (type == String.class) assign(obj, p, ref.getId());
            }
        }
        return obj;
    }

    private static void assign(Object obj, Prop p, Object value) {
        try {
            if (p.setter != null) p.setter.invoke(obj, value);
            else p.field.set(obj, value);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new RuntimeException("Could not set property " + p.name + " of " + obj.getClass().getName(), e);
        }
    }

    /** Converts a stored value to the declared type of a property (or list element / map value). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type type, String where) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        if (type instanceof TypeVariable) type = ((TypeVariable<?>) type).getBounds()[0];
        if (type instanceof GenericArrayType) {
            return toArray(value, ((GenericArrayType) type).getGenericComponentType(), where);
        }
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (value == null) {
            if (raw.isPrimitive()) throw new RuntimeException("Cannot set null to primitive property " + where);
            return null;
        }
        if (raw == Object.class) return Values.deepCopy(value);
        if (raw == String.class && value instanceof String) return value;
        if ((raw == boolean.class || raw == Boolean.class) && value instanceof Boolean) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            // intValue() truncates without a check, whereas Firestore's mapper throws for a number
            // outside the 32-bit int range.
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == short.class || raw == Short.class) return n.shortValue();
            if (raw == Number.class) return n;
        }
        if (raw == Timestamp.class && value instanceof Timestamp) return value;
        if (raw == Date.class && value instanceof Timestamp) return ((Timestamp) value).toDate();
        if (raw == DocumentReference.class && value instanceof DocumentReference) return value;
        if (raw.isEnum() && value instanceof String) return Enum.valueOf((Class<Enum>) raw, (String) value);
        // Arrays are filled from lists here, whereas Firestore's mapper refuses arrays and asks
        // for Lists.
        if (raw.isArray()) return toArray(value, raw.getComponentType(), where);
        // Any Collection type is filled here, whereas Firestore's mapper accepts only List and
        // rejects other collections.
        if (java.util.Collection.class.isAssignableFrom(raw) && value instanceof List) {
            Type elementType = typeArgument(type, 0);
            java.util.Collection<Object> out = raw.isAssignableFrom(ArrayList.class)
                    ? new ArrayList<>() : (java.util.Collection<Object>) newInstance(raw);
            for (Object o : (List<?>) value) out.add(convert(o, elementType, where));
            return out;
        }
        if (Map.class.isAssignableFrom(raw) && value instanceof Map) {
            Type valueType = typeArgument(type, 1);
            Map<String, Object> out = raw.isAssignableFrom(HashMap.class)
                    ? new HashMap<>() : (Map<String, Object>) newInstance(raw);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), convert(e.getValue(), valueType, where));
            }
            return out;
        }
        if (value instanceof Map && !raw.isPrimitive() && !raw.isInterface() && !raw.getName().startsWith("java.")) {
            return deserialize((Map<String, Object>) value, raw, null);
        }
        throw new RuntimeException("Failed to convert value of type " + value.getClass().getName()
                + " to " + raw.getName() + " (property " + where + ")");
    }

    private static Object toArray(Object value, Type componentType, String where) {
        if (value == null) return null;
        if (!(value instanceof List)) throw new RuntimeException("Failed to convert " + value.getClass().getName() + " to an array (property " + where + ")");
        List<?> list = (List<?>) value;
        Class<?> component = (Class<?>) (componentType instanceof ParameterizedType
                ? ((ParameterizedType) componentType).getRawType() : componentType);
        Object out = Array.newInstance(component, list.size());
        for (int i = 0; i < list.size(); i++) Array.set(out, i, convert(list.get(i), componentType, where));
        return out;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) return args[index];
        }
        return Object.class;
    }

    private static Object newInstance(Class<?> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create " + cls.getName(), e);
        }
    }

    /** Property table of a class, keyed by stored field name. */
    private static Map<String, Prop> props(Class<?> cls) {
        Map<String, Prop> cached = PROPS.get(cls);
        if (cached != null) return cached;
        // accessors grouped by the name after get/is/set ("VoIPToken"), public fields by field name
        Map<String, Prop> accessors = new LinkedHashMap<>();
        for (Method m : cls.getMethods()) {
            String owner = m.getDeclaringClass().getName();
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
                    || owner.startsWith("java.") || owner.startsWith("android.")) {
                continue; // not app properties (e.g. Parcelable's default getStability())
            }
            String n = m.getName();
            Class<?> rt = m.getReturnType();
            if (m.getParameterTypes().length == 0 && rt != void.class) {
                String base = null;
                if (n.startsWith("get") && n.length() > 3) base = n.substring(3);
                else if (n.startsWith("is") && n.length() > 2 && (rt == boolean.class || rt == Boolean.class)) base = n.substring(2);
                if (base != null) prop(accessors, base).getter = m;
            } else if (m.getParameterTypes().length == 1 && n.startsWith("set") && n.length() > 3) {
                Prop p = prop(accessors, n.substring(3));
                if (p.setter == null) p.setter = m;
            }
        }
        Map<String, Prop> result = new LinkedHashMap<>();
        for (Map.Entry<String, Prop> e : accessors.entrySet()) {
            Prop p = e.getValue();
            String base = e.getKey();
            p.name = decapitalize(base);
            Field backing = backingField(cls, decapitalize(base), base, "is" + base);
            for (AnnotatedElement el : new AnnotatedElement[]{p.getter, p.setter, backing}) {
                if (el == null) continue;
                PropertyName pn = el.getAnnotation(PropertyName.class);
                if (pn != null && el != backing) p.name = pn.value();
                p.documentId |= el.isAnnotationPresent(DocumentId.class);
                p.serverTimestamp |= el.isAnnotationPresent(ServerTimestamp.class);
            }
            result.put(p.name, p);
        }
        for (Field f : cls.getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
            PropertyName pn = f.getAnnotation(PropertyName.class);
            String name = pn != null ? pn.value() : f.getName();
            Prop p = result.get(name);
            if (p == null) {
                p = new Prop();
                p.name = name;
                result.put(name, p);
            }
            p.field = f;
            p.documentId |= f.isAnnotationPresent(DocumentId.class);
            p.serverTimestamp |= f.isAnnotationPresent(ServerTimestamp.class);
        }
        PROPS.put(cls, result);
        return result;
    }

    private static Prop prop(Map<String, Prop> map, String base) {
        Prop p = map.get(base);
        if (p == null) {
            p = new Prop();
            map.put(base, p);
        }
        return p;
    }

    /** "VoIPToken" -> "voIPToken", "HostID" -> "hostID", "URL" -> "url": the leading capitals lower-cased. */
    private static String decapitalize(String s) {
        int i = 0;
        while (i < s.length() && Character.isUpperCase(s.charAt(i))) i++;
        return s.substring(0, i).toLowerCase(Locale.US) + s.substring(i);
    }

    /** A declared (usually private, Kotlin backing) field of the class or a superclass with one of the names. */
    private static Field backingField(Class<?> cls, String... names) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (String n : names) {
                try {
                    return c.getDeclaredField(n);
                } catch (NoSuchFieldException ignored) {
                    // try the next name / superclass
                }
            }
        }
        return null;
    }
}
