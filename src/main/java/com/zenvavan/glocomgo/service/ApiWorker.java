/*
 * Only the callback contract is defined here: one success path that receives the parsed
 * CheckUpdateResponse, and two error paths, one for a thrown failure and one for an error message.
 */
package com.zenvavan.glocomgo.service;

/**
 * Update check against PwApi.UPDATE_URL. Self-update is off in this build (BuildConfig.BRM_UPDATES),
 * so only the result listener is used.
 */
public class ApiWorker {

    public interface UpdateResponseListener {
        void onResponse(CheckUpdateResponse response);

        void onError(Throwable e);

        void onError(String error);
    }
}
