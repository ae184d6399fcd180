/*
 * Gson maps one JSON object to and from this bean. A request is built by the constructor, and a
 * reply is read back with fromJson; code, data and customAppID are only ever filled by Gson.
 */
package com.elbetia.lib_easy_common.bean;

import com.google.gson.Gson;

import java.util.Map;

/**
 * Gson bean of a request to the device and of its reply: field names are the JSON keys.
 */
public class Topic {
    private String deviceId;
    private String method;
    private String identifier;
    private String company;
    private String companyKey;
    /**
     * Stays 0 in a request and is serialized as 0, while Gson by default omits the null fields.
     */
    private int code;
    private Map<String, Object> data;
    private String customAppID;

    public Topic(String deviceId, String method, String identifier, String company, String companyKey) {
        this.deviceId = deviceId;
        this.method = method;
        this.identifier = identifier;
        this.company = company;
        this.companyKey = companyKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getCode() {
        return code;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getCustomAppID() {
        return customAppID;
    }

    public static Topic fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Topic.class);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
