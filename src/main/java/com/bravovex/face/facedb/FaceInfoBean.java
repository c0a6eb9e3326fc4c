package com.bravovex.face.facedb;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * A registered face: one row of the FACE_INFO_BEAN table in face.db (greenDAO entity).
 * personId names the face in the face library; featurePath and imgPath point at its files.
 */
@Entity
public class FaceInfoBean {

    @Id(autoincrement = true)
    private Long id;
    private String personId;
    private String name;
    private int sex;
    private String phone;
    private String birthday;
    private String featurePath;
    private String imgPath;

    @Generated(hash = 166145584)
    public FaceInfoBean(Long id, String personId, String name, int sex, String phone,
            String birthday, String featurePath, String imgPath) {
        this.id = id;
        this.personId = personId;
        this.name = name;
        this.sex = sex;
        this.phone = phone;
        this.birthday = birthday;
        this.featurePath = featurePath;
        this.imgPath = imgPath;
    }

    @Generated(hash = 665344551)
    public FaceInfoBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPersonId() {
        return this.personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSex() {
        return this.sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirthday() {
        return this.birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getFeaturePath() {
        return this.featurePath;
    }

    public void setFeaturePath(String featurePath) {
        this.featurePath = featurePath;
    }

    public String getImgPath() {
        return this.imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

}
