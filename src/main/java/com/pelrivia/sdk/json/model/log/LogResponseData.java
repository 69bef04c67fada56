/*
 * Holds two lists of Log entries, inserted and errors; neither has a default, so each is null
 * until it is set.
 */
package com.pelrivia.sdk.json.model.log;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class LogResponseData {
    private List<Log> inserted;
    private List<Log> errors;

    public List<Log> getInserted() {
        return inserted;
    }

    public void setInserted(List<Log> inserted) {
        this.inserted = inserted;
    }

    public List<Log> getErrors() {
        return errors;
    }

    public void setErrors(List<Log> errors) {
        this.errors = errors;
    }
}
