/*
 * Mutable JsonModel subclass that holds a creation string, a user action string and a list of
 * integer animation ids. Each field has a plain getter and setter. The list is stored and returned
 * as the same reference, so callers share it with this object.
 */
package com.pelrivia.sdk.json.model.log;

import com.pelrivia.sdk.json.JsonModel;

import java.util.List;

public class AnimationLog extends JsonModel {

    private String created;
    private String userAction;
    private List<Integer> animationsIds;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUserAction() {
        return userAction;
    }

    public void setUserAction(String userAction) {
        this.userAction = userAction;
    }

    public List<Integer> getAnimationsIds() {
        return animationsIds;
    }

    public void setAnimationsIds(List<Integer> animationsIds) {
        this.animationsIds = animationsIds;
    }
}
