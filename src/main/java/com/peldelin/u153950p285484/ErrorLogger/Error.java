package com.peldelin.u153950p285484.ErrorLogger;

import java.util.Date;

/**
 * One error report: when it happened, what happened and on which device and package.
 */
public class Error {

    /**
     * Printed through Date.toString, so in the device's default time zone.
     */
    private Date date;
    private String description;
    private String deviceConfiguration;
    private String deviceOS;
    private String deviceUID;
    private String projectID;

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeviceConfiguration(String deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }

    /**
     * All the values on one line, separated by " | ".
     */
    @Override
    public String toString() {
        // A field that was never set prints as "null"; there are always six fields.
        return date + " | " + description + " | " + deviceConfiguration + " | " + deviceOS + " | " + deviceUID + " | " + projectID;
    }
}
