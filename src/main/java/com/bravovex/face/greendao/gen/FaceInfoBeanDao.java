/*
 * Maps FaceInfoBean objects to and from rows of the FACE_INFO_BEAN table for greenDAO. Properties
 * gives each field its column name and position, createTable and dropTable hold the SQL that
 * DaoMaster runs, bindValues fills insert and update statements, and readKey and readEntity read
 * rows back from a cursor. The positions 0 to 7 in Properties, the column order in the CREATE
 * statement, the bind indexes (position plus one) and the cursor offsets must all agree, so
 * changing one means changing them all. SQLite assigns the row id on insert, and it is copied back
 * into the entity.
 */
package com.bravovex.face.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.bravovex.face.facedb.FaceInfoBean;

// In the form greenDAO's generator produces; written by hand since no greenDAO plugin runs under Maven.
/**
 * DAO for table "FACE_INFO_BEAN".
 */
public class FaceInfoBeanDao extends AbstractDao<FaceInfoBean, Long> {

    /**
     * Must match the table name quoted in the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "FACE_INFO_BEAN";

    /**
     * Properties of entity FaceInfoBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position in a row; only Id is the primary key, stored
         * in the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PersonId = new Property(1, String.class, "personId", false, "PERSON_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Sex = new Property(3, int.class, "sex", false, "SEX");
        public final static Property Phone = new Property(4, String.class, "phone", false, "PHONE");
        public final static Property Birthday = new Property(5, String.class, "birthday", false, "BIRTHDAY");
        public final static Property FeaturePath = new Property(6, String.class, "featurePath", false, "FEATURE_PATH");
        public final static Property ImgPath = new Property(7, String.class, "imgPath", false, "IMG_PATH");
    }


    public FaceInfoBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on an existing table does nothing instead of
        // failing; DaoMaster.OpenHelper.onCreate passes false.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"FACE_INFO_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PERSON_ID\" TEXT," + // 1: personId
                "\"NAME\" TEXT," + // 2: name
                "\"SEX\" INTEGER NOT NULL ," + // 3: sex
                "\"PHONE\" TEXT," + // 4: phone
                "\"BIRTHDAY\" TEXT," + // 5: birthday
                "\"FEATURE_PATH\" TEXT," + // 6: featurePath
                "\"IMG_PATH\" TEXT);"); // 7: imgPath
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // DevOpenHelper passes true, so an upgrade does not fail when the table is already gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FACE_INFO_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FaceInfoBean entity) {
        // Null fields below are skipped rather than bound, so without this clear a reused
        // statement would write the previous entity's values into them instead of NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so the AUTOINCREMENT key column gets a new value; a fresh
        // FaceInfoBean() is inserted under the next free id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String personId = entity.getPersonId();
        if (personId != null) {
            stmt.bindString(2, personId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        // sex is a primitive int, so it is always bound, which matches the NOT NULL column.
        stmt.bindLong(4, entity.getSex());

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(5, phone);
        }

        String birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindString(6, birthday);
        }

        String featurePath = entity.getFeaturePath();
        if (featurePath != null) {
            stmt.bindString(7, featurePath);
        }

        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(8, imgPath);
        }
    }

    /**
     * Same bindings as the DatabaseStatement version, for Android's own statement type; the two
     * must be kept in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, FaceInfoBean entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String personId = entity.getPersonId();
        if (personId != null) {
            stmt.bindString(2, personId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.getSex());

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(5, phone);
        }

        String birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindString(6, birthday);
        }

        String featurePath = entity.getFeaturePath();
        if (featurePath != null) {
            stmt.bindString(7, featurePath);
        }

        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(8, imgPath);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; the key is its first
        // column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public FaceInfoBean readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull so that SQL NULL becomes Java null rather
        // than 0 or an empty string; sex is read directly because its column is NOT NULL.
        FaceInfoBean entity = new FaceInfoBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // personId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.getInt(offset + 3), // sex
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // phone
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // birthday
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // featurePath
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // imgPath
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FaceInfoBean entity, int offset) {
        // Refills an existing entity in place, using the same offsets as the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPersonId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSex(cursor.getInt(offset + 3));
        entity.setPhone(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBirthday(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFeaturePath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setImgPath(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(FaceInfoBean entity, long rowId) {
        // The new row id is stored in the entity so that later updates and deletes by key find the
        // row; with an INTEGER PRIMARY KEY column, the row id and _id are the same value.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FaceInfoBean entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FaceInfoBean entity) {
        // False for an entity that has no id, such as one that has never been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Rows can be updated in place because each one has a primary key.
        return true;
    }

}
