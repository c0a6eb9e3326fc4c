/*
 * Drives FaceAIDLService through its IFaceInterface binder under Robolectric and checks what each
 * call changes in the database, the feature and image files and FaceServer's face library, and
 * which replies it sends. setUp empties the database and library before each test, and
 * registered() stores faces directly so that lists, updates and deletes have something to act on.
 * Replies are gathered as text through TestSupport.listen; the registration and sync tests wait
 * for their state reply with await, and syncAll's new threads are joined before its results are
 * checked.
 */
package com.bravovex.face;

import static com.bravovex.face.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.util.ImageUtils;
import com.bravovex.face.facedb.FaceInfoBean;
import com.bravovex.face.faceserver.FaceServer;
import com.bravovex.face.global.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.GrantedApp.class)
public class FaceAIDLServiceTest {

    /**
     * The face box drawn into every test picture and frame.
     */
    private static final Rect FACE = new Rect(40, 30, 120, 110);

    private Application app;
    private DBManager db;
    private List<String> messages;
    private IFaceInterface face;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = DBManager.getInstance(app);
        FaceServer.getInstance().init(app);
        // DBManager and FaceServer come from getInstance and outlive a test, so both are emptied
        // here.
        db.deleteFaceInfo();
        FaceServer.getInstance().clearAllFaces(app);
        // On a binder from the same process asInterface returns the service's own stub, so calls
        // run directly on the test thread.
        face = IFaceInterface.Stub.asInterface(Robolectric.buildService(FaceAIDLService.class).create().get().onBind(null));
        messages = new ArrayList<>();
    }

    @After
    public void tearDown() {
        // Releases what init set up, so the next setUp starts afresh.
        FaceServer.getInstance().unInit();
    }

    /** A face registered as FaceDetectManager registers one, with a grey of its own. */
    private FaceInfoBean registered(String personId, String name, int grey) {
        byte[] bgr24 = ImageUtils.bitmapToBgr24(TestSupport.bitmap(200, 120, FACE));
        for (int i = 0; i < bgr24.length; i++) {
            // Every byte above 128 becomes the given grey, so faces registered with different
            // greys give different features that getTopOfFaceLib can tell apart.
            if ((bgr24[i] & 0xFF) > 128) {
                bgr24[i] = (byte) grey;
            }
        }
        // Saves the feature under the person id, at the path the row records below.
        assertTrue(FaceServer.getInstance().registerBgr24(app, bgr24, 200, 120, personId));
        FaceInfoBean bean = new FaceInfoBean();
        bean.setPersonId(personId);
        bean.setName(name);
        bean.setPhone("100");
        bean.setFeaturePath(FaceServer.ROOT_PATH + "/" + FaceServer.SAVE_FEATURE_DIR + "/" + personId);
        bean.setImgPath(FaceServer.ROOT_PATH + "/" + FaceServer.SAVE_IMG_DIR + "/" + personId + ".jpg");
        db.insertFaceInfo(bean);
        return bean;
    }

    private static FaceFeature featureOf(FaceInfoBean bean) throws Exception {
        // Rebuilds a person's feature from its saved file, to query the library after deletes.
        return new FaceFeature(java.nio.file.Files.readAllBytes(new File(bean.getFeaturePath()).toPath()));
    }

    private void activate() throws Exception {
        // Set directly by reflection; registration checks this flag, as
        // registerFromAUrlBehindTheLicence shows.
        TestSupport.setField(FaceDetectManager.getInstance(), "isActive", true);
    }

    @Test
    public void switchesSetTheirFlagAndAnswer() throws Exception {
        messages = TestSupport.listen();
        face.setListener(Constants.mListener);
        face.faceDetectOpenVideo();
        // Each switch sets its flag in Constants as soon as it is called.
        assertTrue(Constants.isFaceDetectOpenVideo);
        face.faceDetectServiceStart();
        assertTrue(Constants.isFaceDetectServiceStart);
        face.faceDetectCloseVideo();
        assertFalse(Constants.isFaceDetectOpenVideo);
        face.faceDetectServiceStop();
        assertFalse(Constants.isFaceDetectServiceStart);
        // One reply per call in call order, each the simple JSON answer with error_code 0.
        assertEquals("[faceDetectOpenVideoRsp:{\"msg_id\":\"FACE_DETECT_OPEN_VIDEO_RSP\",\"error_code\":0}, "
                + "faceDetectServiceStartRsp:{\"msg_id\":\"FACE_DETECT_SERVICE_START_RSP\",\"error_code\":0}, "
                + "faceDetectCloseVideoRsp:{\"msg_id\":\"FACE_DETECT_CLOSE_VIDEO_RSP\",\"error_code\":0}, "
                + "faceDetectServiceStopRsp:{\"msg_id\":\"FACE_DETECT_SERVICE_STOP_RSP\",\"error_code\":0}]", messages.toString());
    }

    @Test
    public void versionAndReInit() throws Exception {
        assertEquals(1, face.getVersion());
        // Cleared so the next started service can only come from init.
        shadowOf(app).clearStartedServices();
        face.init();
        assertEquals(FaceDetectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(new File(FaceServer.ROOT_PATH, "face.db").exists());
        List<FaceInfo> faces = new ArrayList<>();
        byte[] frame = TestSupport.nv21(320, 240, 200, FACE);
        // After init the second engine finds exactly the drawn box in a 320x240 NV21 frame.
        assertEquals(0, FaceDetectManager.getInstance().faceEngine2.detectFaces(frame, 320, 240, FaceEngine.CP_PAF_NV21, faces));
        assertEquals(1, faces.size());
    }

    @Test
    public void faceListHoldsEveryIdAndName() throws Exception {
        messages = TestSupport.listen();
        registered("p1", "Ann", 200);
        registered("p2", "Bob", 150);
        // One reply holds every row in insert order, with page_num 0 and all_num and list_num both
        // 2.
        face.getFaceList();
        assertEquals("[updateFaceDataListRsp:{\"msg_id\":\"FACE_DATABASE_RSP\",\"all_num\":2,\"page_num\":0,\"list_num\":2,"
                + "\"data_list\":[{\"id\":\"p1\",\"name\":\"Ann\"},{\"id\":\"p2\",\"name\":\"Bob\"}]}]", messages.toString());
    }

    @Test
    public void updatesChangeKnownFacesOnly() throws Exception {
        messages = TestSupport.listen();
        registered("p1", "Ann", 200);
        // telephone goes to the phone column; the faceId inside robotReguserStateEntity picks the
        // row.
        assertTrue(face.updateFaceInfoAll("{\"name\":\"Anna\",\"sex\":1,\"telephone\":\"555\",\"birthday\":\"2000-01-02\","
                + "\"robotReguserStateEntity\":{\"faceId\":\"p1\"}}"));
        FaceInfoBean row = db.query("p1").get(0);
        assertEquals("Anna", row.getName());
        assertEquals(1, row.getSex());
        assertEquals("555", row.getPhone());
        assertEquals("2000-01-02", row.getBirthday());

        // This message has no telephone, so the phone stays 555 while the name changes.
        assertTrue(face.updateFaceInfoNormal("{\"name\":\"Annie\",\"sex\":0,\"robotReguserStateEntity\":{\"faceId\":\"p1\"}}", "r7"));
        row = db.query("p1").get(0);
        assertEquals("Annie", row.getName());
        assertEquals("555", row.getPhone());
        // Only the second kind of update also reports a state: register id r7, person id p1, state
        // 4.
        assertEquals("[updateFaceInfoRsp:{\"msg_id\":\"FACE_DATA_CHANGED_RSP\",\"error_code\":0}, "
                + "updateFaceInfoRsp:{\"msg_id\":\"FACE_DATA_CHANGED_RSP\",\"error_code\":0}, "
                + "updateReguserState:r7, p1, 4]", messages.toString());

        // A faceId with no row makes both kinds return false.
        assertFalse(face.updateFaceInfoAll("{\"name\":\"X\",\"robotReguserStateEntity\":{\"faceId\":\"nobody\"}}"));
        assertFalse(face.updateFaceInfoNormal("{\"name\":\"X\",\"robotReguserStateEntity\":{\"faceId\":\"nobody\"}}", "r8"));
    }

    @Test
    public void deletesRemoveRowsFilesAndLibraryEntries() throws Exception {
        messages = TestSupport.listen();
        FaceInfoBean ann = registered("p1", "Ann", 200);
        FaceInfoBean bob = registered("p2", "Bob", 150);
        FaceInfoBean cid = registered("p3", "Cid", 250);
        FaceInfoBean dan = registered("p4", "Dan", 180);
        FaceFeature annFeature = featureOf(ann);
        FaceFeature bobFeature = featureOf(bob);

        // Removes the row, both files and the library entry, so Ann's own feature no longer finds
        // p1.
        face.delFace("p1");
        assertTrue(db.query("p1").isEmpty());
        assertFalse(new File(ann.getFeaturePath()).exists());
        assertFalse(new File(ann.getImgPath()).exists());
        assertFalse("p1".equals(FaceServer.getInstance().getTopOfFaceLib(annFeature).getUserName()));

        // Takes a JSON array of person ids.
        face.delFaceList("[\"p2\",\"p3\"]");
        assertEquals(1, db.queryAllFaceInfo().size());
        assertFalse(new File(bob.getImgPath()).exists());
        assertFalse(new File(cid.getFeaturePath()).exists());
        // Bob's feature now best matches p4, the only face left, so p2 and p3 are gone from the
        // library.
        assertEquals("p4", FaceServer.getInstance().getTopOfFaceLib(bobFeature).getUserName());
        assertEquals("[faceDataDelRsp:{\"msg_id\":\"FACE_DATA_DEL_RSP\",\"error_code\":0}, "
                + "faceDataDeleteListRsp:{\"msg_id\":\"FACE_DATA_DELETE_LIST_RSP\",\"error_code\":0}]", messages.toString());

        face.delFaceAll();
        assertTrue(db.queryAllFaceInfo().isEmpty());
        assertFalse(new File(dan.getFeaturePath()).exists());
        // With the library empty, no top match is found.
        assertNull(FaceServer.getInstance().getTopOfFaceLib(annFeature));
    }

    @Test
    public void registerFromAUrlBehindTheLicence() throws Exception {
        messages = TestSupport.listen();
        // Writes a PNG containing the face box into the cache directory and returns where it is.
        String url = TestSupport.picture(app.getCacheDir(), "ann.png", FACE);
        face.registerFace("u1", "Ann", 1, "555", "2000-01-02", url);
        // Before isActive is set, registration reports state 3 with no person id.
        assertEquals("updateReguserState:u1, , 3", await(messages, "updateReguserState"));

        activate();
        messages.clear();
        face.registerFace("u1", "Ann", 1, "555", "2000-01-02", url);
        String state = await(messages, "updateReguserState");
        assertTrue(state, state.matches("updateReguserState:u1, personid\\d+1555\\d+, 4"));
        // The generated person id is taken from the reply and names the new row.
        String personId = state.split(", ")[1];
        FaceInfoBean row = db.query(personId).get(0);
        assertEquals("Ann", row.getName());
        assertTrue(new File(row.getFeaturePath()).exists());

        messages.clear();
        // A picture without the face box gives state 3 and no person id.
        face.registerFace("u2", "Nobody", 0, "", "", TestSupport.picture(app.getCacheDir(), "empty.png"));
        assertEquals("updateReguserState:u2, , 3", await(messages, "updateReguserState"));

        // With FaceServer uninitialised the person id is still generated, but registration ends in
        // state 3.
        FaceServer.getInstance().unInit();
        messages.clear();
        face.registerFace("u3", "Bob", 0, "", "", url);
        assertTrue(await(messages, "updateReguserState").matches("updateReguserState:u3, personid\\d+, 3"));
    }

    @Test
    public void registerWithoutDuplicates() throws Exception {
        activate();
        messages = TestSupport.listen();
        String url = TestSupport.picture(app.getCacheDir(), "bob.png", FACE);
        face.registerFace2("r1", "Bob", 0, "7", "", url);
        await(messages, "updateReguserState:r1, personid");
        // The sync reply comes before the state reply.
        assertEquals("faceInfoSyncRsp:{\"msg_id\":\"FACE_INFO_SYNC_RSP\",\"error_code\":0}", messages.get(0));
        assertTrue(messages.get(1).endsWith(", 4"));
        assertEquals(1, db.queryAllFaceInfo().size());

        messages.clear();
        face.registerFace2("r2", "Bob again", 0, "7", "", url);
        // The same face again reports state 2 and adds no row.
        assertTrue(await(messages, "updateReguserState:r2").endsWith(", 2"));
        assertEquals(1, db.queryAllFaceInfo().size());

        messages.clear();
        face.registerFace2("r3", "Nobody", 0, "", "", TestSupport.picture(app.getCacheDir(), "empty.png"));
        assertEquals("updateReguserState:r3, , 3", await(messages, "updateReguserState"));
    }

    @Test
    public void syncDeletesMissingFacesRegistersNewOnesAndClearsOnEmptyRows() throws Exception {
        activate();
        messages = TestSupport.listen();
        registered("kept", "Ann", 200);
        FaceInfoBean gone = registered("gone", "Bob", 150);
        String url = TestSupport.picture(app.getCacheDir(), "cid.png", FACE);
        // Threads alive now, so joinSync can tell which ones syncAll started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // kept is matched by its faceId and not registered again; row 9 has no faceId and is
        // registered from its url; gone is absent from rows and is removed.
        face.syncAll("{\"code\":200,\"rows\":[{\"id\":1,\"name\":\"Ann\",\"robotReguserStateEntity\":{\"faceId\":\"kept\"},"
                + "\"robotReguserFaces\":[{\"url\":\"x\"}]},{\"id\":9,\"name\":\"Cid\",\"sex\":1,\"telephone\":\"8\","
                + "\"robotReguserFaces\":[{\"url\":\"" + url + "\"}]}]}");
        String state = await(messages, "updateReguserState:9, personid");
        // The state reply carries the row id 9 and state 4.
        assertTrue(state.endsWith(", 4"));
        joinSync(before);
        assertTrue(db.query("gone").isEmpty());
        assertFalse(new File(gone.getFeaturePath()).exists());
        assertEquals(1, db.query("kept").size());
        assertEquals(2, db.queryAllFaceInfo().size());

        // An empty rows list deletes every row and feature file.
        face.syncAll("{\"code\":200,\"rows\":[]}");
        joinSync(before);
        assertTrue(db.queryAllFaceInfo().isEmpty());
        assertFalse(new File(FaceServer.ROOT_PATH, FaceServer.SAVE_FEATURE_DIR + "/kept").exists());

        // an empty message parses to null: the library is still reloaded from the feature files
        FaceInfoBean ann = registered("p1", "Ann", 200);
        FaceFeature annFeature = featureOf(ann);
        // The row stays; only the feature file is gone.
        new File(ann.getFeaturePath()).delete();
        face.syncAll("");
        joinSync(before);
        assertNull(FaceServer.getInstance().getTopOfFaceLib(annFeature));
    }

    /** Waits for syncAll's own thread to end. */
    private static void joinSync(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins each new thread with a default Thread- name, waiting up to 10 seconds for
            // each.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }
}
