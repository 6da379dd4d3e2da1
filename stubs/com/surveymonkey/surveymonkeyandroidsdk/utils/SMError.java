package com.surveymonkey.surveymonkeyandroidsdk.utils;

import java.io.Serializable;

/**
 * Stand-in for the SurveyMonkey SDK's error, handed back under "smError" by the stand-in survey
 * screen: only its description.
 */
public class SMError implements Serializable {

    private final String description;

    public SMError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
