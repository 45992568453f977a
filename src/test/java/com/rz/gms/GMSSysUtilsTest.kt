/*
 * Checks the two device identifiers from GMSSysUtils under Robolectric. getUniqueId hashes the
 * Android ID together with Build.SERIAL. getDeviceId joins the Build fields, the SDK level and
 * os.version with slashes, and uses a separate simulator form only in the case the Build.ID
 * pattern picks out. Build fields are set with ShadowBuild, and SDK_INT is changed by reflection
 * and restored afterwards.
 */
package com.rz.gms

import android.os.Build
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class GMSSysUtilsTest {
    @Test
    fun uniqueIdIsTheMiddleOfTheMd5OfAndroidIdAndSerial() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // Hex-encodes the 16-byte digest to 32 characters; the id is the 16 in the middle, from
        // index 8 to 23.
        val md5 = MessageDigest.getInstance("MD5").digest("a1b2c3${Build.SERIAL}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(md5.substring(8, 24), GMSSysUtils.getUniqueId(context))
    }

    @Test
    fun deviceIdIsTheLowercasedBuildPathSaveForTheSimulator() {
        val os = System.getProperty("os.version")
        ShadowBuild.setManufacturer("ACME")
        ShadowBuild.setModel("Phone X")
        ShadowBuild.setProduct("PX")
        ShadowBuild.setDevice("cs02A")
        ShadowBuild.setBrand("Samsung")
        ShadowBuild.setId("ABZ1")
        // manufacturer/model/product/device/SDK level/os.version, all lowercased; the SDK part is
        // the default SDK_INT here, as the 19 below shows once SDK_INT is changed.
        assertEquals("acme/phone x/px/cs02a/35/$os".lowercase(), GMSSysUtils.getDeviceId())
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is changed through reflection, and the finally
        // block restores it for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
        try {
            // At SDK 19, "ABZ1" ends in "BZ1", and Z is outside A to M, so the id takes the
            // simulator form with the original case kept; the same id gave the plain form at the
            // default level.
            assertEquals("yeshen/simulator/Phone X/PX/cs02A/19/$os", GMSSysUtils.getDeviceId())
            // A Build.ID ending in [A-Z][A-M][0-9] is a real device.
            ShadowBuild.setId("ABC1")
            assertEquals("acme/phone x/px/cs02a/19/$os".lowercase(), GMSSysUtils.getDeviceId())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
