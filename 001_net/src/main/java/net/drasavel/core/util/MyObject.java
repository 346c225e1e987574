/*
 * Wraps an object, or a class for static access, and reads fields, writes fields and calls methods
 * on it by name through reflection, private ones included. Fields are found with commons-lang
 * FieldUtils with forced access; methods are found by walking the class and its superclasses.
 * Results come back wrapped again, so calls chain, and a null result keeps the declared field or
 * return type so static members of that type stay reachable. Reflection failures become unchecked
 * exceptions naming the member and the type.
 */
package net.drasavel.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Доступ через рефлексию к полям и методам объекта (или статическим членам класса), в том числе закрытым.
 */
public class MyObject {
    private final Object object;
    private final Class<?> type;

    public MyObject(Object object) {
        // getClass() needs a non-null object; use wrap(Class) for static access.
        this(object, object.getClass());
    }

    private MyObject(Object object, Class<?> type) {
        this.object = object;
        this.type = type;
    }

    public static MyObject wrap(Object object) {
        return new MyObject(object);
    }

    /**
     * Оборачивает класс, чтобы обращаться к его статическим полям и методам
     */
    public static MyObject wrap(Class<?> type) {
        // With no object only static members work; instance members would get a null receiver.
        return new MyObject(null, type);
    }

    @SuppressWarnings("unchecked")
    public <R> R getObject() {
        return (R) object;
    }

    public <R> R getObject(Class<R> type) {
        // Throws ClassCastException on a mismatch; null passes.
        return type.cast(object);
    }

    /**
     * @param <R> тип значения поля, для вызова {@link #getObject()} без приведения
     */
    public <R> MyObject getField(String name) {
        Field field = findField(name);
        try {
            Object value = field.get(Modifier.isStatic(field.getModifiers()) ? null : object);
            // A non-null value is typed by its runtime class, so an Object field holding a String
            // wraps as String.
            return value == null ? new MyObject(null, field.getType()) : new MyObject(value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Нет доступа к полю " + name + " в " + type, e);
        }
    }

    public MyObject setField(String name, Object value) {
        Field field = findField(name);
        try {
            field.set(Modifier.isStatic(field.getModifiers()) ? null : object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Нельзя изменить поле " + name + " в " + type, e);
        }
        return this;
    }

    public MyObject invokeMethod(String name, Object... args) {
        Method method = findMethod(name, args);
        try {
            Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : object, args);
            // A void method also returns null and is wrapped with void.class.
            return result == null ? new MyObject(null, method.getReturnType()) : new MyObject(result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Ошибка вызова метода " + name + " в " + type, e);
        }
    }

    private Field findField(String name) {
        Field field = FieldUtils.getField(type, name, true);
        if (field == null) {
            throw new IllegalArgumentException("Поле " + name + " не найдено в " + type);
        }
        return field;
    }

    private Method findMethod(String name, Object[] args) {
        // The third isAssignable argument allows autoboxing, so an Integer argument matches an int
        // parameter.
        Class<?>[] argTypes = ClassUtils.toClass(args);
        // Only the superclass chain is searched, not interfaces.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            // The first match wins, and getDeclaredMethods has no fixed order, so between two
            // overloads that both accept the arguments either may be chosen.
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && ClassUtils.isAssignable(argTypes, method.getParameterTypes(), true)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("Метод " + name + " не найден в " + type);
    }

    @Override
    public String toString() {
        return "MyObject{" + object + '}';
    }
}
