/*
 * Builds log tags from "app-log/" and the simple class name, so Helper::class gives
 * "app-log/Helper".
 */
package com.peltavan.cfb.app.extensions

import kotlin.reflect.KClass

fun <T> Class<T>.getTag()="app-log/${name.substringAfterLast('.')}"
fun <T : Any> KClass<T>.getTag()="app-log/${java.name.substringAfterLast('.')}"
