/*
 * Stateless Android helpers that supply storage paths, device identifiers and device or system
 * descriptions, mostly read from Settings and Build. GMSManager uses them to fill the device
 * context it hands to each client. getUniqueId hashes the Android ID plus the serial through toMD5
 * and keeps only part of the hex digest.
 */
package com.rz.gms

import android.Manifest
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.rz.gms.utils.PermissionsUtils
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.regex.Pattern

object GMSSysUtils {
    //外部存储的gms_log目录
    fun getAppStorageDir(context: Context): String? {
        // Returns null when external storage is not mounted, so callers must handle the missing
        // directory.
        return context.getExternalFilesDir("gms_log")?.absolutePath
    }

    fun getPrivatePath(context: Context): String {
        return context.cacheDir.absolutePath
    }


    private fun checkSaveFilePermissions(context: Context): Boolean {
        val perStrings = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        return PermissionsUtils.checkSelfPermissions(
            context,
            *perStrings
        )
    }



    fun getNativeLibraryDir(context: Context): String {
        return context.applicationInfo.nativeLibraryDir
    }

    fun getUniqueId(context: Context): String? {
        var androidID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The two values are joined with no separator before hashing, so the same text always
        // gives the same id.
        val id = androidID + Build.SERIAL
        try {
            // If MD5 is unavailable, the raw joined text is returned unhashed.
            return toMD5(id)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return id
    }

//计算md5
    @Throws(NoSuchAlgorithmException::class)
    fun toMD5(text: String): String {
        val hash = MessageDigest.getInstance("MD5")
            .digest(text.toByteArray())
        val hex = StringBuilder(hash.size * 2)
        for (b in hash) {
            // The mask turns signed bytes into 0..255, so byte -1 becomes 255, which is "ff".
            val i = b.toInt() and 0xFF
            val aString = Integer.toHexString(i)
            // A single digit is padded, so byte 10 gives "a" and becomes "0a", which keeps the
            // full digest at 32 characters.
            if (aString.length < 2) hex.append(0)
            hex.append(aString)
        }
        // Keeps characters 8 to 23 of the 32-character hex string, so the result is always 16
        // characters.
        return hex.toString().substring(8, 24)
    }


    /**
     * Joins manufacturer, model, product, device, SDK level and kernel version with slashes, then
     * lowercases the result.
     */
    fun getDeviceId(): String {
        var sbuf = Build.MANUFACTURER.toString() + "/" + Build.MODEL + "/" + Build.PRODUCT + "/" +
                Build.DEVICE + "/" + Build.VERSION.SDK_INT + "/" + System.getProperty("os.version")
        sbuf = sbuf.lowercase(Locale.getDefault())
        val bid = Build.ID
        val pattern = Pattern.compile(".*[A-Z][A-M][0-9]$")
        val matcher = pattern.matcher(bid)
        val bid_modified = matcher.find()
        // The prefix is replaced only when all four checks hold: brand is samsung, device name
        // starts with cs02, Build.ID does not end in an uppercase letter, then a letter from A to
        // M, then a digit, and SDK level is 19.
        if (Build.BRAND.lowercase(Locale.getDefault()) == "samsung" &&
            Build.DEVICE.lowercase(Locale.getDefault())
                .indexOf("cs02") == 0 && !bid_modified && Build.VERSION.SDK_INT == 19
        ) {
            sbuf = "yeshen/simulator/" + Build.MODEL + "/" +
                    Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.VERSION.SDK_INT +
                    "/" + System.getProperty("os.version")
        }
        return sbuf
    }


    fun getDeviceInfo() = (Build.MANUFACTURER.toString() + "/" + Build.MODEL).lowercase(Locale.getDefault())

    fun getSystemInfo() = "Android/${Build.VERSION.RELEASE}"
}
