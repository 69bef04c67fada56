/*
 * Model holding two lists of FidelityCard, one for front and one for back user programs, with
 * plain getters and setters. Neither list has a default, so each stays null until it is set.
 */
package com.pelrivia.sdk.json.model.fidelity_program;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class FidelityPrograms {
    private List<FidelityCard> frontUserFidelityPrograms;
    private List<FidelityCard> backUserFidelityPrograms;

    public List<FidelityCard> getFrontUserFidelityPrograms() {
        return frontUserFidelityPrograms;
    }

    public void setFrontUserFidelityPrograms(List<FidelityCard> frontUserFidelityPrograms) {
        this.frontUserFidelityPrograms = frontUserFidelityPrograms;
    }

    public List<FidelityCard> getBackUserFidelityPrograms() {
        return backUserFidelityPrograms;
    }

    public void setBackUserFidelityPrograms(List<FidelityCard> backUserFidelityPrograms) {
        this.backUserFidelityPrograms = backUserFidelityPrograms;
    }
}
