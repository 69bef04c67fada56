/*
 * Models one route step as two StepLocation points and a PolylineDir; Gson fills the locations
 * from snake_case keys through @SerializedName.
 */
package com.pelrivia.sdk.json.model.direction;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Step {
    @SerializedName("start_location")
    private StepLocation startLocation;
    @SerializedName("end_location")
    private StepLocation endLocation;
    private PolylineDir polyline;

    public StepLocation getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(StepLocation startLocation) {
        this.startLocation = startLocation;
    }

    public StepLocation getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(StepLocation endLocation) {
        this.endLocation = endLocation;
    }

    public PolylineDir getPolylineDir() {
        return polyline;
    }

    public void setPolylineDir(PolylineDir polylineDir) {
        polyline = polylineDir;
    }
}
