/*
 * Exposes a ConcurrentHashMap's size under the name count.
 */
package com.zalrebex.project.core.Categories

import java.util.concurrent.ConcurrentHashMap

val <K, V> ConcurrentHashMap<K, V>.count: Int
    get() = size
