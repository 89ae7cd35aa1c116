package com.zenvavan.glocomgo.pw.model;

/**
 * Result of a conference start request, posted on the EventBus.
 */
public class StartConferenceResponse extends PwResponse {
}
