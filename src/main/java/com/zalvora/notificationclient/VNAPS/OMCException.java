package com.zalvora.notificationclient.VNAPS;

public class OMCException extends Exception {
    public OMCException(String detailMessage) {
        super(detailMessage);
    }

    public OMCException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public OMCException(Throwable throwable) {
        super(throwable);
    }
}
