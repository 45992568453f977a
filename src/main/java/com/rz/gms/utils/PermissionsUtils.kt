/*
 * Checks each permission against the Context and stops at the first one denied; with none listed,
 * all() gives true.
 */
package com.rz.gms.utils

import android.content.Context
import android.content.pm.PackageManager

object PermissionsUtils {
    /**
     * True when every permission is granted.
     */
    fun checkSelfPermissions(context: Context, vararg permissions: String) = permissions.all {
        context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }
}
