/*
 * Process-wide singleton over greenDAO access to the face table in face.db. init opens the
 * database and obtains the FaceInfoBeanDao, and every other method forwards to that DAO. So init
 * must run once before any insert, delete, update or query.
 */
package com.bravovex.face;

import android.content.Context;

import com.bravovex.face.facedb.FaceInfoBean;
import com.bravovex.face.greendao.gen.DaoMaster;
import com.bravovex.face.greendao.gen.DaoSession;
import com.bravovex.face.greendao.gen.FaceInfoBeanDao;

import java.util.List;

public class DBManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DBManager instance = null;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;
    private Context mContext;
    private FaceInfoBeanDao faceInfoBeanDao;

    /**
     * 使用单例模式获得操作数据库的对象
     */
    private DBManager(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Only the context from the first call is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static DBManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DBManager.class) {
                if (instance == null) {
                    instance = new DBManager(context);
                }
            }
        }
        return instance;
    }

    public void init() {
        // 通过 DaoMaster 的内部类 DevOpenHelper，你可以得到一个便利的 SQLiteOpenHelper 对象。
        // 可能你已经注意到了，你并不需要去编写「CREATE TABLE」这样的 SQL 语句，因为 greenDAO 已经帮你做了。
        // 注意：默认的 DaoMaster.DevOpenHelper 会在数据库升级时，删除所有的表，意味着这将导致数据的丢失。
        // 所以，在正式的项目中，你还应该做一层封装，来实现数据库的安全升级

        DaoMaster.DevOpenHelper devOpenHelper = new
                DaoMaster.DevOpenHelper(new GreenDaoContext(mContext), "face.db");
        mDaoMaster = new DaoMaster(devOpenHelper.getWritableDb());
        mDaoSession = mDaoMaster.newSession();
        faceInfoBeanDao = mDaoSession.getFaceInfoBeanDao();
    }

    /**
     * Replaces any row with the same primary key instead of failing on the duplicate.
     */
    public void insertFaceInfo(FaceInfoBean faceInfoBean) {
        faceInfoBeanDao.insertOrReplace(faceInfoBean);
    }

    /**
     * Writes the whole list in a single transaction.
     */
    public void insertFaceInfo(List<FaceInfoBean> faceInfoBeans) {
        faceInfoBeanDao.insertOrReplaceInTx(faceInfoBeans);
    }

    public void deleteFaceInfo(FaceInfoBean faceInfoBean) {
        faceInfoBeanDao.delete(faceInfoBean);
    }

    public void deleteFaceInfo() {
        faceInfoBeanDao.deleteAll();
    }

    public void updateFaceInfo(FaceInfoBean faceInfoBean) {
        faceInfoBeanDao.update(faceInfoBean);
    }


    public List<FaceInfoBean> queryAllFaceInfo() {
        return faceInfoBeanDao.queryBuilder().build().list();
    }

    /**
     * Exact match on the PersonId column; it returns every matching row, and the face service
     * reads only index 0.
     */
    public List<FaceInfoBean> query(String personId) {
        return faceInfoBeanDao.queryBuilder().where(FaceInfoBeanDao.Properties.PersonId.eq(personId)).list();
    }

    /**
     * Rows whose Id lies between min and max with both ends included, as in SQL BETWEEN.
     */
    public List<FaceInfoBean> queryarrang(int min, int max) {
        return faceInfoBeanDao.queryBuilder().where(FaceInfoBeanDao.Properties.Id.between(min, max)).list();
    }

}
