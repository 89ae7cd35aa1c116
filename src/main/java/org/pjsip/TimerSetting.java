/*
 * Holds the minimum and the requested session-expiration values as plain ints. Setters accept any
 * value, so nothing here keeps the minimum at or below the requested value.
 */
package org.pjsip;

public class TimerSetting {

    //默认 90
    private int minSessionExpiration = 90;
    //默认 1800
    private int sessionExpiration = 1800;

    public int getMinSessionExpiration() {
        return minSessionExpiration;
    }

    public void setMinSessionExpiration(int minSessionExpiration) {
        this.minSessionExpiration = minSessionExpiration;
    }

    public int getSessionExpiration() {
        return sessionExpiration;
    }

    public void setSessionExpiration(int sessionExpiration) {
        this.sessionExpiration = sessionExpiration;
    }
}
