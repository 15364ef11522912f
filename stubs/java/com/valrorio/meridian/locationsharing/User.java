/*
 * Stand-in for the Meridian SDK's location-sharing user profile (the remote service can't be had): plain data.
 */
package com.valrorio.meridian.locationsharing;

public class User {

    private String key;
    private String fullName;
    private String password;
    private String photoURL;

    public User() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    /** The service knows a user by its key, which the password goes with. */
    public String getCredentials() {
        return key;
    }
}
