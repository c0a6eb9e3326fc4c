package com.bravovex.face.bean;

/**
 * A server response as Gson reads it: a result code and its rows (for syncAll, the list of
 * registered users as {@code ResponseBean<List<VipInfoBean>>}).
 */
public class ResponseBean<T> {

    private int code;
    private T rows;

    public int getCode() {
        return code;
    }

    public T getRows() {
        return rows;
    }

}
