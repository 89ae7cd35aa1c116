package com.zenvavan.glocomgo.pw;

/**
 * EventBus request to reload the extension list from the server.
 */
public class GetExtensionsEvent {
}
