/*
 * Compares objects with null handling and finds fields, methods and constructors by reflection.
 * The field and method lookups search up the superclass chain, so private members of superclasses
 * are found. They stop at the first class that declares a match, so a subclass member hides a
 * same-named one higher up, and interfaces are never searched. ObjectWrapper is a separate small
 * mutable holder.
 */
package nz.co.meldavia.android.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility methods for object equality and reflective member lookup.
 */
public class JSAObjectUtil {

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(Object a, Object b) {
        // a.equals(b) is called only when a is not null, so a null b is passed to a's equals.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Looks up a field declared by cls or one of its superclasses.
     */
    public static Field getDeclaredOrInheritedField(Class<?> cls, String name, boolean setAccessible) throws NoSuchFieldException {
        // The walk includes Object and ends when getSuperclass returns null. Each miss throws, and
        // the exception is caught to go one class up.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                final Field field = c.getDeclaredField(name);
                if (setAccessible) {
                    field.setAccessible(true);
                }
                return field;
            }
            catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        // The message names the starting class, not the class where the search ended.
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }

    /**
     * All fields declared by cls and its superclasses, the class's own first.
     */
    public static List<Field> getDeclaredAndInheritedFields(Class<?> cls) {
        final List<Field> fields = new ArrayList<>();
        // The walk stops before Object and includes static and private fields. A field redeclared
        // in a subclass appears once for each declaring class.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }

    /**
     * Looks up a method declared by cls or one of its superclasses, and makes it accessible.
     */
    public static Method getDeclaredOrInheritedMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // Parameter types must match exactly, so a method that takes a supertype of a
                // given type is not found.
                final Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            }
            catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        // Arrays.toString lists the parameter classes in the message, e.g. "[class
        // java.lang.String]".
        throw new NoSuchMethodException(cls.getName() + "." + name + Arrays.toString(parameterTypes));
    }

    /**
     * As {@link #getDeclaredOrInheritedMethod(Class, String, Class[])}, returning null when there is no such method.
     */
    public static Method getDeclaredOrInheritedMethodNoException(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            return getDeclaredOrInheritedMethod(cls, name, parameterTypes);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * The constructor that cls declares with the given parameter types, or null if it has none.
     */
    public static <T> Constructor<T> getDeclaredConstructorNoException(Class<T> cls, Class<?>... parameterTypes) {
        try {
            // Only cls itself is searched, and, unlike the method lookup, the constructor is not
            // made accessible.
            return cls.getDeclaredConstructor(parameterTypes);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * A mutable holder, for setting a value from within an anonymous class.
     */
    public static class ObjectWrapper<T> {

        /**
         * There is no synchronization, so sharing one wrapper across threads needs the caller's
         * own.
         */
        private T mObject;

        public ObjectWrapper() {
        }

        public ObjectWrapper(T object) {
            mObject = object;
        }

        public T getObject() {
            return mObject;
        }

        public void setObject(T object) {
            mObject = object;
        }
    }
}
