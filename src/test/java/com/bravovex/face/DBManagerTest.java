/*
 * Exercises DBManager's face-info table under Robolectric: rows inserted one at a time and as a
 * list, looked up by person id and by an inclusive id range, updated, deleted one by one and
 * counted.
 */
package com.bravovex.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravovex.face.facedb.FaceInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    private static FaceInfoBean bean(String personId, String name) {
        FaceInfoBean bean = new FaceInfoBean();
        bean.setPersonId(personId);
        bean.setName(name);
        bean.setSex(1);
        return bean;
    }

    @Test
    public void rowsAreStoredAndFoundByPersonIdOrIdRange() {
        DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
        db.init();
        // The no-argument delete empties the table, so the counts below start from zero.
        db.deleteFaceInfo();
        FaceInfoBean ann = bean("p1", "Ann");
        db.insertFaceInfo(ann);
        db.insertFaceInfo(Arrays.asList(bean("p2", "Bob"), bean("p3", "Cid")));

        FaceInfoBean found = db.query("p2").get(0);
        assertEquals("Bob", found.getName());
        assertEquals(1, found.getSex());
        // Insert writes the new row id back into the bean; the three rows get consecutive ids.
        assertEquals(ann.getId() + 1, (long) found.getId());
        int first = ann.getId().intValue();
        // Example: if Ann got id 5, the range 5..6 holds p1 and p2, and 7..14 holds only p3.
        assertEquals(Arrays.asList("p1", "p2"), Arrays.asList(db.queryarrang(first, first + 1).get(0).getPersonId(),
                db.queryarrang(first, first + 1).get(1).getPersonId()));
        assertEquals(1, db.queryarrang(first + 2, first + 9).size());

        found.setName("Bobby");
        // The changed name is written back to the stored row.
        db.updateFaceInfo(found);
        assertEquals("Bobby", db.query("p2").get(0).getName());

        db.deleteFaceInfo(found);
        assertTrue(db.query("p2").isEmpty());
        // Two of the three rows remain.
        assertEquals(2, db.queryAllFaceInfo().size());
    }
}
