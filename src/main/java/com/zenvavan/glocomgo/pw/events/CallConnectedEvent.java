/*
 * Carries the same JSON fields and Call conversion as CallStartedEvent, but under its own type.
 */
package com.zenvavan.glocomgo.pw.events;

public class CallConnectedEvent extends CallStartedEvent {
}
