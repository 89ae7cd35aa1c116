/*
 * Constants that name the account. The type must match the authenticator declaration, or the
 * system will not route the account to this app's authenticator.
 */
package com.zenvavan.glocomgo.ui.contacts;

/**
 * The app's account for its rows in the phone's contacts (see res/xml/authenticator.xml).
 */
public class AccountGeneral {
    public static final String ACCOUNT_TYPE = "com.zenvavan.glocomgov5play";
    public static final String ACCOUNT_NAME = "Company Phone";
}
