/*
 * GMSClientImpl copies these answers into its statistics fields and calls checkNetWork before each
 * login. With no interface up, or a null interface list, the login fails at once with code -2.
 */
package com.rz.gms

import java.net.NetworkInterface

/**
 * The GMSSdkContext of the overload without a Context: only what GMSSysUtils can tell without one.
 */
class ContextlessGMSSdkContext : GMSSdkContext() {
    // No storage is known without a Context, which GMSManager answers with an empty string.
    override fun getConfigDir() = ""
    override fun getDataDir() = ""
    override fun getDeviceInfo() = GMSSysUtils.getDeviceInfo()
    override fun getSystemInfo() = GMSSysUtils.getSystemInfo()

    // Without a ConnectivityManager, the network is there when any interface is up.
    override fun checkNetWork() = NetworkInterface.getNetworkInterfaces()?.toList()?.any { it.isUp } == true
}
