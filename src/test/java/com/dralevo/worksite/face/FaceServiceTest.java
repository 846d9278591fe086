/*
 * Runs the service end to end: requests enter the callback endpoints through MockMvc, while two
 * FakeServers on the configured ports play the platform and one device and record every request
 * the service makes. Before each test the answers are reset, and the platform's pull endpoint
 * serves the shared tasks map, whose entries the delete endpoint removes by timeStamp|action, so a
 * test waits for an empty map. Scheduled pulls keep running during the tests, so the asynchronous
 * checks poll through await. Expectations are read from the MockMvc responses and from the fakes'
 * recorded calls.
 */
package com.dralevo.worksite.face;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dralevo.worksite.face.common.util.PropertiesUtil;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The jobs through the service as it runs: the controller over MockMvc, the scheduler pulling
 * tasks, and HttpClientUtil talking to a fake platform and a fake device at the settings' ports.
 */
@SpringBootTest
@AutoConfigureMockMvc
class FaceServiceTest {

    /**
     * Read from the same application.properties the service uses, so the fakes listen on the paths
     * and ports the service calls.
     */
    static final String POSTFIX = PropertiesUtil.getValue("temporary.person.postfix");
    static final String DEVICE_PORT = PropertiesUtil.getValue("face.recognition.port");
    static final String CREATE_USER = PropertiesUtil.getValue("face.recognition.service.createUser");
    static final String TAKE_IMG = PropertiesUtil.getValue("face.recognition.service.takeImg");
    static final String PERSON_DEL = PropertiesUtil.getValue("face.recognition.service.personDel");
    static final String CREATE_IMG = PropertiesUtil.getValue("face.recognition.service.createImg");
    static final String TASK_LIST = PropertiesUtil.getValue("pull.task.list");
    static final String PUSH_IMG = PropertiesUtil.getValue("push.img.service");
    static final String PUSH_HEARTBEAT = PropertiesUtil.getValue("push.heartBeat.service");
    static final String PUSH_IDENTIFY = PropertiesUtil.getValue("push.faceIdentify.service");
    /**
     * The fake device serves this text as the photo, so a pushed image must equal its Base64.
     */
    static final String PHOTO = "photo-bytes";
    /**
     * Appending .missing gives a path the device has no answer for, which makes it reply 500.
     */
    static final String PHOTO_URL = "http://127.0.0.1:" + DEVICE_PORT + "/img/20261216_p1.jpg";
    /**
     * Replies in the platform's code format and the device's result/success format; DEVICE_FAIL is
     * used where a test needs a device refusal.
     */
    static final String PLATFORM_OK = "{\"code\":\"0\"}";
    static final String DEVICE_OK = "{\"result\":1,\"success\":true}";
    static final String DEVICE_FAIL = "{\"result\":0,\"success\":false,\"msg\":\"busy\"}";

    /**
     * Started once for the class, so they persist across tests and are cleared in answers.
     */
    static FakeServer platform;
    static FakeServer device;
    /** The platform's tasks: each is handed out until the service removes it. */
    static final Map<String, String> tasks = new ConcurrentHashMap<>();

    @Autowired
    MockMvc mvc;

    @BeforeAll
    static void start() throws Exception {
        // The platform port is taken from the pushOrPull.data.url base URL, and the device port
        // from its own setting.
        platform = new FakeServer(URI.create(PropertiesUtil.getValue("pushOrPull.data.url")).getPort());
        device = new FakeServer(Integer.parseInt(DEVICE_PORT));
    }

    @AfterAll
    static void stop() {
        platform.stop();
        device.stop();
    }

    /**
     * Clears calls and answers, then installs the defaults; a test overrides a path by calling
     * answer again afterwards.
     */
    @BeforeEach
    void answers() {
        tasks.clear();
        platform.reset();
        device.reset();
        // Serializes the map at each call, so tasks a test adds appear at the next scheduled pull.
        platform.answer(TASK_LIST, call -> JSON.toJSONString(Map.of("code", "0", "data", tasks)));
        platform.answer(PropertiesUtil.getValue("push.action.delete.service"), call -> {
            JSONObject done = JSON.parseObject(call.body());
            // The key is rebuilt from the report, e.g. timeStamp 1 and action 0x0001 remove
            // 1|0x0001, which is what lets await(tasks::isEmpty) detect that the work is done.
            tasks.remove(done.getString("timeStamp") + "|" + done.getString("action"));
            return PLATFORM_OK;
        });
        platform.answer(PUSH_IMG, call -> PLATFORM_OK);
        platform.answer(PUSH_HEARTBEAT, call -> PLATFORM_OK);
        platform.answer(PUSH_IDENTIFY, call -> PLATFORM_OK);
        // Echoes the posted person JSON back in data, as a successful device reply.
        device.answer(CREATE_USER, call -> "{\"result\":1,\"success\":true,\"data\":" + call.form().get("person") + "}");
        device.answer(TAKE_IMG, call -> DEVICE_OK);
        device.answer(CREATE_IMG, call -> DEVICE_OK);
        device.answer(PERSON_DEL, call -> DEVICE_OK);
        device.answer("/img/20261216_p1.jpg", call -> PHOTO);
    }

    @Test
    void capturePushSendsThePhotoWithTheRealIdAndDeletesTheTemporaryPerson() throws Exception {
        // The id ends in the temporary postfix: the photo is expected to be pushed under the id
        // without it, and the temporary person deleted.
        callBack("getUserImg", "newImgPath", PHOTO_URL, "ip", "127.0.0.1", "deviceKey", "D1", "personId", "77" + POSTFIX)
                .andExpect(jsonPath("$.code").value("0"));

        JSONObject pushed = json(platform, PUSH_IMG).get(0);
        // The image is pushed as a PNG data URL of the fetched bytes, whatever the file's
        // extension.
        assertEquals("data:image/png;base64," + base64(PHOTO), pushed.getString("imgUrl"));
        assertEquals("77", pushed.getString("personId"));
        assertEquals("D1", pushed.getString("deviceKey"));
        // The callback carries no port, so the configured device port is expected.
        assertEquals(DEVICE_PORT, pushed.getString("port"));
        Map<String, String> delete = device.calls(PERSON_DEL).get(0).form();
        assertEquals("77" + POSTFIX, delete.get("id"));
        assertEquals(PropertiesUtil.getValue("face.recognition.pass"), delete.get("pass"));
    }

    @Test
    void captureOfNoTemporaryPersonOrOfAPhotoUnreadableOrNotOnTheSendingDevicePushesNothing() throws Exception {
        // An id without the postfix answers code 0 but pushes nothing, an unreadable photo answers
        // 1, and an ip field that differs from the connection's address answers 1.
        callBack("getUserImg", "newImgPath", PHOTO_URL, "ip", "127.0.0.1", "deviceKey", "D1", "personId", "77")
                .andExpect(jsonPath("$.code").value("0"));
        callBack("getUserImg", "newImgPath", PHOTO_URL + ".missing", "ip", "127.0.0.1", "deviceKey", "D1", "personId", "77" + POSTFIX)
                .andExpect(jsonPath("$.code").value("1"));
        mvc.perform(post("/callBack/getUserImg").param("newImgPath", PHOTO_URL).param("ip", "127.0.0.1").param("personId", "77" + POSTFIX)
                .with(request -> { request.setRemoteAddr("127.0.0.9"); return request; }))
                .andExpect(jsonPath("$.code").value("1"));

        assertEquals(List.of(), platform.calls(PUSH_IMG));
        assertEquals(List.of(), device.calls(PERSON_DEL));
    }

    @Test
    void captureDeletesTheTemporaryPersonAgainWhenTheDeviceSaysNo() throws Exception {
        AtomicInteger deletes = new AtomicInteger();
        // The first delete is refused and later ones succeed, so exactly two delete calls are
        // expected, both for the same id.
        device.answer(PERSON_DEL, call -> deletes.incrementAndGet() == 1 ? DEVICE_FAIL : DEVICE_OK);

        callBack("getUserImg", "newImgPath", PHOTO_URL, "ip", "127.0.0.1", "deviceKey", "D1", "personId", "78" + POSTFIX)
                .andExpect(jsonPath("$.code").value("0"));

        assertEquals(2, device.calls(PERSON_DEL).size());
        assertEquals("78" + POSTFIX, device.calls(PERSON_DEL).get(1).form().get("id"));
    }

    @Test
    void heartbeatPushesTheDeviceAndItsPort() throws Exception {
        // The ip field differs from the MockMvc connection address, and the push is expected to
        // carry the field's value.
        callBack("heartbeat", "deviceKey", "D1", "ip", "127.0.0.9").andExpect(jsonPath("$.code").value("0"));

        JSONObject pushed = json(platform, PUSH_HEARTBEAT).get(0);
        assertEquals(Map.of("deviceKey", "D1", "ip", "127.0.0.9", "port", DEVICE_PORT), pushed.getInnerMap());
    }

    @Test
    void recognitionRecordOfACardSwipeIsPushedWithItsPhoto() throws Exception {
        // Device callbacks answer in result/success form; type card_1 is expected to push openType
        // 2 and logStatus 1.
        callBack("getIdentifyInfo", "path", PHOTO_URL, "ip", "127.0.0.1", "deviceKey", "D1", "personId", "5", "type", "card_1")
                .andExpect(jsonPath("$.result").value(1)).andExpect(jsonPath("$.success").value(true));

        JSONObject pushed = json(platform, PUSH_IDENTIFY).get(0);
        // Unlike the capture push, codeUrl is bare Base64 without a data URL prefix.
        assertEquals(base64(PHOTO), pushed.getString("codeUrl"));
        assertEquals("p1.jpg", pushed.getString("fileName"));
        assertEquals("5", pushed.getString("personId"));
        assertEquals("2", pushed.getString("openType"));
        assertEquals("1", pushed.getString("logStatus"));
    }

    @Test
    void recognitionOfAStrangerPushesNothingAndAPlatformErrorAnswersTheFaceCallbackError() throws Exception {
        // Every recognition push is refused in this test, so the second callback must report
        // success false to the device.
        platform.answer(PUSH_IDENTIFY, call -> "{\"code\":\"1\",\"msg\":\"no such person\"}");

        // A stranger's record is expected to be dropped before any push, so the callback still
        // reports success.
        callBack("getIdentifyInfo", "path", PHOTO_URL, "ip", "127.0.0.1", "deviceKey", "D1", "personId", "STRANGERBABY", "type", "face_0")
                .andExpect(jsonPath("$.success").value(true));
        assertEquals(List.of(), platform.calls(PUSH_IDENTIFY));

        callBack("getIdentifyInfo", "path", PHOTO_URL, "ip", "127.0.0.1", "deviceKey", "D1", "personId", "5", "type", "face_2")
                .andExpect(jsonPath("$.success").value(false));
        JSONObject pushed = json(platform, PUSH_IDENTIFY).get(0);
        assertEquals("2", pushed.getString("logStatus"));
        assertEquals("1", pushed.getString("openType"));
    }

    @Test
    void pulledTasksRunOnTheDeviceAndAreRemovedEachOnce() {
        // a photo that takes longer than the 2 s between pulls: the next pull must not queue the task again
        device.answer(TAKE_IMG, call -> {
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return DEVICE_OK;
        });
        // The values hold ip|port|... with the fake device's port, and the keys follow the
        // timeStamp|action form that the delete answer rebuilds.
        String at = "127.0.0.1|" + DEVICE_PORT + "|";
        // The three tasks carry an id, then a name, id and image, then an id, and the assertions
        // below pin what the device gets for each.
        tasks.put("1|0x0001", at + "11");
        tasks.put("2|0x0002", at + "张三|12|data:image/png;base64,QUJD");
        tasks.put("3|0x0003", at + "13");

        await(tasks::isEmpty);

        assertEquals("companyId=" + PropertiesUtil.getValue("face.recognition.companyId"), platform.calls(TASK_LIST).get(0).query());
        // toMap throws on a repeated id, so a person created twice fails the test.
        Map<String, String> created = device.calls(CREATE_USER).stream()
                .map(call -> JSON.parseObject(call.form().get("person")))
                .collect(Collectors.toMap(person -> person.getString("id"), person -> person.getString("name")));
        // The id-only task creates a temporary person, its id plus the postfix under a fixed name,
        // and photographs it; the named task keeps its own id.
        assertEquals(Map.of("11" + POSTFIX, "临时人员", "12", "张三"), created);
        assertEquals("11" + POSTFIX, device.calls(TAKE_IMG).get(0).form().get("personId"));
        Map<String, String> image = device.calls(CREATE_IMG).get(0).form();
        assertEquals("12", image.get("personId"));
        // The image reaches the device without its data URL prefix.
        assertEquals("QUJD", image.get("imgBase64"));
        assertEquals("13", device.calls(PERSON_DEL).get(0).form().get("id"));
    }

    @Test
    void aTaskReplyWithoutCodeZeroDoesNothingAndAFailedEnrolIsDoneAgain() {
        // With code 1 the data is expected to be ignored; two more pulls ensure that at least one
        // whole pull was answered this way.
        platform.answer(TASK_LIST, call -> JSON.toJSONString(Map.of("code", "1", "data", tasks)));
        tasks.put("1|0x0003", "127.0.0.1|" + DEVICE_PORT + "|13");
        int pulls = platform.calls(TASK_LIST).size();
        await(() -> platform.calls(TASK_LIST).size() >= pulls + 2);
        assertEquals(List.of(), device.paths());

        AtomicInteger creates = new AtomicInteger();
        // The first create is refused, so the id-only task is expected to delete the temporary
        // person and create it again before the photo.
        device.answer(CREATE_USER, call -> creates.incrementAndGet() == 1 ? DEVICE_FAIL : DEVICE_OK);
        tasks.clear();
        tasks.put("2|0x0001", "127.0.0.1|" + DEVICE_PORT + "|21");
        platform.answer(TASK_LIST, call -> JSON.toJSONString(Map.of("code", "0", "data", tasks)));

        await(tasks::isEmpty);
        assertEquals(List.of(CREATE_USER, PERSON_DEL, CREATE_USER, TAKE_IMG), device.paths());
        assertEquals("21" + POSTFIX, device.calls(PERSON_DEL).get(0).form().get("id"));
    }

    /**
     * Builds a form POST from name, value pairs; an odd count indexes past the array and throws.
     */
    private ResultActions callBack(String path, String... fields) throws Exception {
        MockHttpServletRequestBuilder request = post("/callBack/" + path);
        for (int i = 0; i < fields.length; i += 2) {
            request.param(fields[i], fields[i + 1]);
        }
        return mvc.perform(request);
    }

    private static List<JSONObject> json(FakeServer server, String path) {
        return server.calls(path).stream().map(call -> JSON.parseObject(call.body())).collect(Collectors.toList());
    }

    /**
     * UTF-8 Base64 of a text, e.g. abc gives YWJj.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits up to 15 s, the scheduler's pulls and the pool's work being asynchronous. */
    private static void await(BooleanSupplier done) {
        // Polls every 100 ms and fails once 15000 ms have passed; a condition that is already true
        // returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("not done within 15 s");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
