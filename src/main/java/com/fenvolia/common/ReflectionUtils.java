package com.fenvolia.common;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReflectionUtils {
    // The fields declared in cls and in each of its superclasses.
    public static List<Field> getFields(Class<?> cls) {
        ArrayList<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) fields.addAll(Arrays.asList(c.getDeclaredFields()));
        return fields;
    }
}
