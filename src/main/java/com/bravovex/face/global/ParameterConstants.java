package com.bravovex.face.global;

/**
 * Values copied into outgoing messages. Nothing sets session_id, so it stays empty.
 */
public class ParameterConstants {

    public static String session_id = "";
}
