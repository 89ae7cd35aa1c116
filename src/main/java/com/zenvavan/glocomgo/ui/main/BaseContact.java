/*
 * Contract for contact entries: a display name plus one of three integer type codes.
 */
package com.zenvavan.glocomgo.ui.main;

public interface BaseContact {
    int TYPE_PHONE_CONTACT = 0;
    int TYPE_EXTENSION = 1;
    int TYPE_PHONE_NUMBER = 2;

    int getType();
    String getName();
}
