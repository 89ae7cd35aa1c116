/*
 * Carries no data, so a receiver acts on its arrival alone.
 */
package com.zenvavan.glocomgo.sip.events;

public class QuitSipServiceEvent {
}
