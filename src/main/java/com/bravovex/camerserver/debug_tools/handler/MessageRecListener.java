/*
 * Single-method callback that hands each received message to the implementer as a String.
 */
package com.bravovex.camerserver.debug_tools.handler;

public interface MessageRecListener {
    // 定义接口，用于接收信息
    public void messageRec(String message);
}
