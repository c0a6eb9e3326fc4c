package com.bravovex.face.bean;

import java.util.List;

/**
 * A registered user as the server sends it (read by Gson in syncAll and updateFaceInfo*):
 * the user's details, the face id it has in the local face library and the URLs of its face images.
 */
public class VipInfoBean {

    private int id;
    private String name;
    private int sex;
    private String telephone;
    private String birthday;
    private RobotReguserStateEntityBean robotReguserStateEntity;
    private List<RobotReguserFacesBean> robotReguserFaces;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSex() {
        return sex;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getBirthday() {
        return birthday;
    }

    public RobotReguserStateEntityBean getRobotReguserStateEntity() {
        return robotReguserStateEntity;
    }

    public List<RobotReguserFacesBean> getRobotReguserFaces() {
        return robotReguserFaces;
    }

    /** The user's registration state: the person id of its face in the local library. */
    public static class RobotReguserStateEntityBean {

        private String faceId;

        public String getFaceId() {
            return faceId;
        }
    }

    /** One face image of the user. */
    public static class RobotReguserFacesBean {

        private String url;

        public String getUrl() {
            return url;
        }
    }
}
