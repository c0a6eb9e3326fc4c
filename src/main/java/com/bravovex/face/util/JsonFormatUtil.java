package com.bravovex.face.util;

/**
 * Hand-built JSON replies.
 */
public class JsonFormatUtil {

    /**
     * For example, "FACE_DATA_DEL_RSP" gives {"msg_id":"FACE_DATA_DEL_RSP","error_code":0}.
     */
    public static String SplicingSimpleJson(String msgId) {
        return "{\"msg_id\":\"" + msgId + "\",\"error_code\":0}";
    }
}
