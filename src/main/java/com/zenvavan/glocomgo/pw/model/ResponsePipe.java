/*
 * Registration contract for response sources. PwResponsePipe implements it and adds delivery.
 */
package com.zenvavan.glocomgo.pw.model;

public interface ResponsePipe {

	public void registerListener(PwResponseListener responseListener);

	public void unregisterListener(PwResponseListener responseListener);
}
