package com.zenvavan.glocomgo.pw.model;

/**
 * Common base of the server's call and conference entries.
 */
public abstract class AbstractCall {
}
