/*
 * A write-only holder: its values can only be read back through toString.
 */
package org.pjsip;

/**
 * One Contact header of a registration answer: the bound URI and its expiry in seconds.
 */
public class ContactHeader {

    private String uri;
    private int expires;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    @Override
    public String toString() {
        return "ContactHeader{" +
                "uri='" + uri + '\'' +
                ", expires=" + expires +
                '}';
    }
}
