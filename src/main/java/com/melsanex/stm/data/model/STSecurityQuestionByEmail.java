/*
 * Carries a list of STSecurityQuestion objects together with an attempts counter, an unlock time
 * as text, a reset id, a success flag, a user-kind flag and a token. It has no logic: each field
 * is only stored and returned by its setter and getter, nothing is validated, and setQuestions
 * keeps the caller's list reference, so later changes to that list show through getQuestions.
 */
package com.melsanex.stm.data.model;

import java.util.List;

public class STSecurityQuestionByEmail {

    private List<STSecurityQuestion> questions;
    /**
     * Stays 0 until setAttemptsRemaining is called, just as the boolean fields stay false until
     * set.
     */
    private int attemptsRemaining;
    private String timeToUnlock;
    private String passwordResetId;
    private boolean success;
    private boolean isAHUser;
    private String token;

    public List<STSecurityQuestion> getQuestions() {
        return questions;
    }

    public void setQuestions(List<STSecurityQuestion> questions) {
        this.questions = questions;
    }

    public int getAttemptsRemaining() {
        return attemptsRemaining;
    }

    public void setAttemptsRemaining(int attemptsRemaining) {
        this.attemptsRemaining = attemptsRemaining;
    }

    public String getTimeToUnlock() {
        return timeToUnlock;
    }

    public void setTimeToUnlock(String timeToUnlock) {
        this.timeToUnlock = timeToUnlock;
    }

    public String getPasswordResetId() {
        return passwordResetId;
    }

    public void setPasswordResetId(String passwordResetId) {
        this.passwordResetId = passwordResetId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isAHUser() {
        return isAHUser;
    }

    public void setIsAHUser(boolean isAHUser) {
        this.isAHUser = isAHUser;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
