/*
 * Registration contract for JSON response listeners; PwResponsePipe implements it.
 */
package com.zenvavan.glocomgo.pw;

public interface ResponsePipe {
    void registerListener(PwResponseListener pwResponseListener);
    void unregisterListener(PwResponseListener pwResponseListener);
}
