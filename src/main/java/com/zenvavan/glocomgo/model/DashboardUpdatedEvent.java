/*
 * An empty type with no fields; an instance carries no data.
 */
package com.zenvavan.glocomgo.model;

public class DashboardUpdatedEvent {
}
