package com.fenvolia.common

import kotlin.reflect.KProperty

/**
 * A property kept in the field [name] of [obj], declared in its class or a superclass. A missing field reads null
 * and ignores writes.
 */
class FieldRef<T>(private val obj: Any, name: String) {
    private val field = ReflectionUtils.getFields(obj.javaClass).find { it.name == name }?.apply { isAccessible = true }

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = field?.get(obj) as T?

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        field?.set(obj, value)
    }
}
