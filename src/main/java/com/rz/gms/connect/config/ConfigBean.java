/*
 * The parsed config answer: a code, a message and the list of tavern servers.
 */
package com.rz.gms.connect.config;

import java.util.List;

/**
 * The config API's answer.
 */
public class ConfigBean {
    public int code;
    public String msg;
    public Data data;

    public static class Data {
        public List<String> tavernServers;
    }
}
