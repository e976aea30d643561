package com.ca.usm.util.syncutil;

public class BusinessUnit {

    private String timeZoneCode;

    public String getTimeZoneCode() {
        return timeZoneCode;
    }

    public void setTimeZoneCode(String timeZoneCode) {
        this.timeZoneCode = timeZoneCode;
    }
}
