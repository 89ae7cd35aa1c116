/*
 * Maps extension numbers to the avatar file name last set for them. The map is synchronized, so
 * setting and reading can happen on different threads; setting a number again replaces its old
 * name, and an unknown number reads null.
 */
package com.zenvavan.glocomgo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Avatar file name (the PBX names avatars by their hash) of each extension, kept from the last
 * extension list.
 */
public class AvatarHashes {

    private final Map<String, String> hashes = Collections.synchronizedMap(new HashMap<String, String>());

    public void setHash(String extension, String avatarFileName) {
        hashes.put(extension, avatarFileName);
    }

    public String getAvatarFileName(String extension) {
        return hashes.get(extension);
    }
}
