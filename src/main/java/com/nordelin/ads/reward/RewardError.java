/*
 * Pairs a numeric error number with an AdError value and is Serializable so it can travel inside a
 * broadcast intent extra.
 */
package com.nordelin.ads.reward;

import java.io.Serializable;

import com.nordelin.vamp.request.AdError;

public class RewardError implements Serializable {
    private int errorNumber;
    private AdError errorCode;

    public RewardError(int number, AdError code) {
        errorNumber = number;
        errorCode = code;
    }

    public AdError getErrorCode() {
        return errorCode;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    @Override
    public String toString() {
        // Joins the number and the code's text with one space.
        return errorNumber + " " + errorCode.toString();
    }
}
