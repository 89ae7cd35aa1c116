package com.zenvavan.glocomgo.pw.model;

/**
 * Reply to "cmd_sys_features".
 */
public class SysFeaturesResponse extends PwResponse {
}
