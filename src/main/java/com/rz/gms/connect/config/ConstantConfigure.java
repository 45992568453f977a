/*
 * A process-wide holder; volatile so that each thread reads the latest accepted config.
 */
package com.rz.gms.connect.config;

public class ConstantConfigure {
    /**
     * The last config that ConfigReader accepted.
     */
    public static volatile ConfigBean configBean;
}
