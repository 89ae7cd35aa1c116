/*
 * Receives the result of an update check from ApiWorker and hands every successful response to
 * PwService first. A notification is raised only when this listener was built with
 * showNotification and the service reports a new update. Otherwise the response is posted on the
 * default EventBus. Both error callbacks also post a CheckUpdateResponse, so subscribers handle
 * failures through the same event type as successes.
 */
package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.service.ApiWorker;
import com.zenvavan.glocomgo.service.CheckUpdateResponse;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.utils.Logger;

import org.greenrobot.eventbus.EventBus;

/** Callback on update check result */
class CheckUpdateListener implements  ApiWorker.UpdateResponseListener{
    final PwService pwService;
    final boolean showNotification;

    CheckUpdateListener(PwService pwService, boolean showNotification) {
        this.pwService = pwService;
        this.showNotification = showNotification;
    }

    @Override
    public void onResponse(CheckUpdateResponse updateResponse) {
        Logger.d(PwService.TAG, "checkForUpdates onResponse");
        // The service handles the response before the flag is checked, so it sees every result,
        // even when no notification is wanted.
        boolean newUpdate = pwService.handleCheckUpdateResponse(updateResponse);
        if (showNotification && newUpdate) {
            String updateTitle;
            try {
                String link = updateResponse.getLink();
                // The title comes from the file name after the last slash; for example
                // "a/b/Foo_1_2.apk" becomes "Foo_1_2.apk", then "Foo 1 2", and then both app name
                // strings are removed. A null link throws here and falls through to the catch.
                updateTitle = link.substring(link.lastIndexOf('/') + 1, link.length())
                        .replace(".apk", "")
                        .replace("_", " ")
                        .replace(pwService.getString(R.string.app_name_menu), "")
                        .replace(pwService.getString(R.string.app_name), "");
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while deriving the title still shows a notification, using this
                // fixed text.
                updateTitle = "New version";
            }
            CommonNotificationsManager.getInstance(pwService).notifyUpdateAvailable(updateTitle);
        } else {
            EventBus.getDefault().post(updateResponse);
        }
    }

    @Override
    public void onError(Throwable e) {
        Logger.e(PwService.TAG, "checkForUpdates onError " + e);
        // A fresh response carrying code 999 is posted so the failure reaches the same subscribers
        // as a normal result.
        CheckUpdateResponse checkUpdateResponse = new CheckUpdateResponse();
        checkUpdateResponse.setCode(999);
        EventBus.getDefault().post(checkUpdateResponse);
    }

    @Override
    public void onError(String error) {
        Logger.e(PwService.TAG, "checkForUpdates onError " + error);
        CheckUpdateResponse checkUpdateResponse = new CheckUpdateResponse();
        checkUpdateResponse.setCode(999);
        EventBus.getDefault().post(checkUpdateResponse);
    }
}
