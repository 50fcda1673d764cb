/*
 * Builds a Projection whose columns are every constant of an enum type, in declaration order.
 */
package com.pelvitec.Z7.app.content;

public class EnumProjection {

    public static <T extends Enum<T>> Projection<T> toProjection(Class<T> clazz) {
        return toProjection(clazz.getEnumConstants());
    }

    private static <T extends Enum<T>> Projection<T> toProjection(T... objects) {
        return new Projection<T>(objects);
    }
}
