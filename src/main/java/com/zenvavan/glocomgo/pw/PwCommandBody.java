/*
 * Holds the JSON request for one action and keeps the actionName and actionId fields equal to the
 * action and actionid properties inside it, so what PwCommand writes and what it matches replies
 * against agree.
 */
package com.zenvavan.glocomgo.pw;

import com.google.gson.JsonObject;

public class PwCommandBody {

    private String actionName;
    private JsonObject action;
    /**
     * Starts empty and is not written into the JSON until setActionId or setAction runs, so a
     * request without an id matches replies by name.
     */
    private String actionId = "";

    public PwCommandBody(String actionName) {
        this.actionName = actionName;
        this.action = new JsonObject();
        action.addProperty(PwApi.JSON_FIELD_ACTION, actionName);
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        // The name is also written into the JSON, so what is sent and what is matched agree.
        this.actionName = actionName;
        if (action != null) {
            action.addProperty(PwApi.JSON_FIELD_ACTION, actionName);
        }
    }

    public JsonObject getAction() {
        return action;
    }

    /**
     * The new object is mutated to carry the current id, even an empty one, but not the action
     * name, so it must already hold an action equal to actionName.
     */
    public void setAction(JsonObject action) {
        this.action = action;
        if (actionId != null) {
            action.addProperty(PwApi.JSON_FIELD_ACTION_ID, actionId);
        }
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
        if (action != null) {
            action.addProperty(PwApi.JSON_FIELD_ACTION_ID, actionId);
        }
    }

    @Override
    public String toString() {
        return "PwCommandBody{" +
                "actionName='" + actionName + '\'' +
                ", action=" + action +
                ", actionId='" + actionId + '\'' +
                '}';
    }
}
