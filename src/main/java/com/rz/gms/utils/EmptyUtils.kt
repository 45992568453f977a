/*
 * Null and zero-length text count as empty; whitespace does not.
 */
package com.rz.gms.utils

object EmptyUtils {
    @JvmStatic
    fun isEmpty(text: CharSequence?) = text == null || text.isEmpty()
}
