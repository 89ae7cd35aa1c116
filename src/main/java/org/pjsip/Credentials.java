/*
 * A mutable holder whose fields all start as empty strings, not null, so the getters return null
 * only after a setter was given null.
 */
package org.pjsip;

/**
 * One authentication credential of an account. data holds the secret when the data type is plain
 * text.
 */
public class Credentials {

    private String realm = "";
    private String scheme = "";
    private String username = "";
    private String data = "";

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
