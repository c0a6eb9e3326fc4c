package com.bravovex.face.greendao.gen;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.bravovex.face.facedb.FaceInfoBean;

// In the form greenDAO's generator produces; written by hand since no greenDAO plugin runs under Maven.
/**
 * A greenDAO session over face.db: holds the FaceInfoBeanDao and its identity scope.
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig faceInfoBeanDaoConfig;

    private final FaceInfoBeanDao faceInfoBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        faceInfoBeanDaoConfig = daoConfigMap.get(FaceInfoBeanDao.class).clone();
        faceInfoBeanDaoConfig.initIdentityScope(type);

        faceInfoBeanDao = new FaceInfoBeanDao(faceInfoBeanDaoConfig, this);

        registerDao(FaceInfoBean.class, faceInfoBeanDao);
    }

    public FaceInfoBeanDao getFaceInfoBeanDao() {
        return faceInfoBeanDao;
    }

}
