/*
 * Device facts that GMSClientImpl copies into its statistics fields and checks before each login;
 * ConfigReader also receives the instance.
 */
package com.rz.gms;

/**
 * What the SDK asks of the device it runs on.
 */
public abstract class GMSSdkContext {
    /**
     * Read once per instance, at construction.
     */
    protected String deviceId = GMSSysUtils.INSTANCE.getDeviceId();

    public abstract String getConfigDir();

    public abstract String getDataDir();

    public String getDeviceId() {
        return deviceId;
    }

    public abstract String getDeviceInfo();

    public abstract String getSystemInfo();

    public abstract boolean checkNetWork();
}
