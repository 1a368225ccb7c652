package com.zalvora.notificationclient.VNAPS;

public class AuthResponse {

    private Status status;
    private int loginAttempts;
    private OMCException exception;

    public OMCException getException() {
        return exception;
    }

    public void setException(OMCException exception) {
        this.exception = exception;
    }

    AuthResponse(Status status, int loginAttempts) {
        this.status = status;
        this.loginAttempts = loginAttempts;
    }

    AuthResponse(Status status, OMCException ex) {
        this.status = status;
        this.exception = ex;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    int getLoginAttempts() {
        return loginAttempts;
    }

    public void setLoginAttempts(int loginAttempts) {
        this.loginAttempts = loginAttempts;
    }

    public enum Status {
        BLOCKED_LOGIN("BLOCKED_LOGIN"),
        INVALID_LOGIN("INVALID_LOGIN"),
        INVALID_REQUEST("INVALID_REQUEST"),
        CONNECTION_ERROR("CONNECTION_ERROR"),
        OK("OK");

        public String value;

        Status(String value) {
            this.value = value;
        }
    }


}
