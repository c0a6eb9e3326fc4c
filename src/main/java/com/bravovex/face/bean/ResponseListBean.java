package com.bravovex.face.bean;

import java.util.List;

/**
 * The FACE_DATABASE_RSP message that getFaceList writes with Gson: every face's id and name
 * and the counts.
 */
public class ResponseListBean {

    private String msg_id;
    private int all_num;
    private int page_num;
    private int list_num;
    private List<DataListBean> data_list;

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public void setAll_num(int all_num) {
        this.all_num = all_num;
    }

    public void setPage_num(int page_num) {
        this.page_num = page_num;
    }

    public void setList_num(int list_num) {
        this.list_num = list_num;
    }

    public void setData_list(List<DataListBean> data_list) {
        this.data_list = data_list;
    }

    /** One face: its person id and name. */
    public static class DataListBean {

        private String id;
        private String name;

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
