package com.torrorix.pkekey.common.network.bean;

/** The server's reply: code 0 is success, message says why not, data is the answer. */
public class BaseResponse<T> {
    private int code;
    private String message;
    private T data;

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
