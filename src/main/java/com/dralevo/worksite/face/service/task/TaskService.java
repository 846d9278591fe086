/*
 * Every two seconds this pulls the company's pending face-terminal instructions from a remote task
 * list. Each "timeStamp|action" key and its pipe-separated value are parsed into a FaceData, and
 * each instruction is run on a 30-thread pool. A task drives one terminal over HTTP at ip:port in
 * one of three ways: it enrols a temporary person and triggers a photo, creates a named person and
 * uploads a face image, or deletes a person. An instruction is deleted remotely through
 * removeAction only on the outcomes each branch accepts; otherwise it stays listed and is pulled
 * again. The four device calls are synchronized on this instance, so pool threads send at most one
 * device request at a time.
 */
package com.dralevo.worksite.face.service.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dralevo.worksite.face.common.util.HttpClientUtil;
import com.dralevo.worksite.face.common.util.PropertiesUtil;
import com.dralevo.worksite.face.enums.CommonConstantEnmus;
import com.dralevo.worksite.face.enums.FaceOperateEnums;
import com.dralevo.worksite.face.model.FaceData;
import com.dralevo.worksite.face.model.Person;
import com.dralevo.worksite.face.model.ResponseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Spring bean, so the scheduler invokes handleTask; the executor and pendingActions are static and
 * shared by every instance.
 */
@Component
public class TaskService {

    private static final Logger logger = LoggerFactory.getLogger(TaskService.class);

    /**
     * With newFixedThreadPool the work queue is unbounded, so a burst of instructions waits in the
     * queue instead of being rejected.
     */
    private static final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(30);

    // 已排队或执行中的指令(timeStamp|action),执行完之前再次拉取到的同一指令不再排队
    private static final Set<String> pendingActions = ConcurrentHashMap.newKeySet();

    /**
     * Read once at class load and sent as the companyId parameter on every pull.
     */
    private static final String COMPANY_ID = PropertiesUtil.getValue("face.recognition.companyId");

    /**
     * Device password, sent as the "pass" form field on every device request.
     */
    private static final String PASS = PropertiesUtil.getValue("face.recognition.pass");

    /**
     * Appended to personnelId to form the temporary person's id, e.g. personnelId "1001" with
     * postfix "_t" gives "1001_t".
     */
    private static final String TEMPORARY_PERSON_POSTFIX = PropertiesUtil.getValue("temporary.person.postfix");

    /**
     * Device paths; each request URL is HTTP_PREFIX + ip + COLON + port + path.
     */
    private static final String CREATE_USER_SERVICE = PropertiesUtil.getValue("face.recognition.service.createUser");

    private static final String TAKE_IMG_SERVICE = PropertiesUtil.getValue("face.recognition.service.takeImg");

    private static final String PERSON_DELETE_SERVICE = PropertiesUtil.getValue("face.recognition.service.personDel");

    private static final String CREATE_IMG_SERVICE = PropertiesUtil.getValue("face.recognition.service.createImg");

    /**
     * Task-list endpoint; a usable reply has code "0" and a data object.
     */
    private static final String PULL_SERVICE_LIST_URL = PropertiesUtil.getValue("pushOrPull.data.url") + PropertiesUtil.getValue("pull.task.list");

    /**
     * Same base URL as the pull; removeAction posts here to drop a finished instruction.
     */
    private static final String ACTION_DELETE_URL = PropertiesUtil.getValue("pushOrPull.data.url") + PropertiesUtil.getValue("push.action.delete.service");

    /**
     * The cron fires at every even second (0, 2, 4, …) of each minute.
     */
    @Scheduled(cron = "0/2 * * * * ?")
    public void handleTask() {
        Map<String, Object> map = new HashMap<>();
        map.put("companyId", COMPANY_ID);
        String result = HttpClientUtil.doGet(PULL_SERVICE_LIST_URL, map);
        JSONObject object = JSONObject.parseObject(result);
        // An unparseable reply, a code other than "0" or a missing data object only logs. The next
        // tick retries.
        if (object == null || !"0".equals(object.getString("code")) || object.getJSONObject("data") == null) {
            logger.error("fetch taskList fail,data error." + "companyId=" + COMPANY_ID + "," + "result=" + result);
            return;
        }
        final List<FaceData> faceDataList = new ArrayList<>();
        // The data object maps "timeStamp|action" keys to pipe-separated string values.
        Map<String, String> valuesMap = (Map) object.get("data");
        // An empty map means nothing is pending this round.
        if (valuesMap.size() <= 0) {
            return;
        }
        for (Map.Entry<String, String> entry : valuesMap.entrySet()) {
            FaceData data = new FaceData();
            String key = entry.getKey();
            // Key "T|A" yields timestamp T and action A. A key without "|" makes get(1) throw,
            // which ends this whole run.
            List<String> keyList = Arrays.asList(key.split("\\|"));
            data.setTimeStamp(keyList.get(0));
            data.setAction(keyList.get(1));
            String value = entry.getValue();
            // FACE_ENTRY values are laid out as "ip|port|personnelId".
            if (FaceOperateEnums.FACE_ENTRY.getValue().equals(data.getAction())) {
                List<String> list = Arrays.asList(value.split("\\|"));
                data.setIp(list.get(0));
                data.setPort(list.get(1));
                data.setPersonnelId(list.get(2));
            } else if (FaceOperateEnums.LOWER_EQUIPMENT.getValue().equals(data.getAction())) {
                // LOWER_EQUIPMENT values are laid out as "ip|port|name|personnelId|image".
                List<String> list = Arrays.asList(value.split("\\|"));
                data.setIp(list.get(0));
                data.setPort(list.get(1));
                data.setName(list.get(2));
                data.setPersonnelId(list.get(3));
                // Keeps only the text after the first comma, so "data:image/jpeg;base64,XXXX"
                // becomes "XXXX". With no comma, indexOf gives -1 and the whole string is kept.
                data.setImgBase64(list.get(4).substring(list.get(4).indexOf(",") + 1));
            } else if (FaceOperateEnums.REMOVE_PERSON.getValue().equals(data.getAction())) {
                // REMOVE_PERSON uses the same "ip|port|personnelId" layout as FACE_ENTRY.
                List<String> list = Arrays.asList(value.split("\\|"));
                data.setIp(list.get(0));
                data.setPort(list.get(1));
                data.setPersonnelId(list.get(2));
            }
            // An unrecognised action is still added with only timestamp and action set; its task
            // matches no branch and does nothing.
            faceDataList.add(data);
        }
        if (faceDataList != null && faceDataList.size() > 0) {
            for (final FaceData faceData : faceDataList) {
                // Rebuilds the original task-list key, so one instruction maps to one entry in
                // pendingActions.
                final String actionKey = faceData.getTimeStamp() + "|" + faceData.getAction();
                // add returns false while the same instruction is still queued or running. Pulls
                // every two seconds therefore do not queue a second copy.
                if (!pendingActions.add(actionKey)) {
                    continue;
                }
                final Runnable task = new Runnable() {
                    @Override
                    public void run() {

                        if (faceData.getAction().equals(FaceOperateEnums.FACE_ENTRY.getValue())) {
                            try {
                                logger.info("--------------execute face takephoto service--------------------");
                                // Creates a temporary person with a fixed placeholder name, an
                                // empty second field and the postfixed id.
                                ResponseInfo info = createUser(faceData.getIp(), faceData.getPort(), PASS, JSON.toJSONString(new Person("临时人员", "", faceData.getPersonnelId() + TEMPORARY_PERSON_POSTFIX)));
                                // Both the success flag and result 1 are needed before the photo
                                // is taken directly.
                                if (info.getSuccess() && info.getResult() == 1) {
                                    ResponseInfo takePhotoInfo = takePhoto(faceData.getIp(), faceData.getPort(), PASS, faceData.getPersonnelId() + TEMPORARY_PERSON_POSTFIX);
                                    // The instruction is removed only when the photo reports
                                    // result 1; otherwise it stays remote and is retried on a
                                    // later pull.
                                    if (takePhotoInfo.getResult() == 1) {
                                        removeAction(faceData.getTimeStamp(), faceData.getAction());
                                    } else {
                                        logger.info("userId=" + faceData.getPersonnelId() + "takephoto error,exception：" + takePhotoInfo.getMsg());
                                    }
                                } else {
                                    logger.info("create user error,exception：" + info.getMsg());
                                    // Deletes any existing person under the temporary id, then
                                    // creates it again. The result of this second create is not
                                    // checked, and the photo is still attempted.
                                    deletePersonInfo(faceData.getIp(), faceData.getPort(), PASS, faceData.getPersonnelId() + TEMPORARY_PERSON_POSTFIX);
                                    createUser(faceData.getIp(), faceData.getPort(), PASS, JSON.toJSONString(new Person("临时人员", "", faceData.getPersonnelId() + TEMPORARY_PERSON_POSTFIX)));
                                    ResponseInfo takePhotoInfo = takePhoto(faceData.getIp(), faceData.getPort(), PASS, faceData.getPersonnelId() + TEMPORARY_PERSON_POSTFIX);
                                    if (takePhotoInfo.getResult() == 1) {
                                        logger.info("删除ip:" + faceData.getIp() + "下发的指令:" + faceData.getTimeStamp() + "|" + faceData.getAction());
                                        removeAction(faceData.getTimeStamp(), faceData.getAction());
                                    } else {
                                        logger.info("userId=" + faceData.getPersonnelId() + "takePhoto error,exception：" + takePhotoInfo.getMsg());
                                    }
                                }
                            } catch (Exception e) {
                                // Only this branch catches exceptions. Exceptions from the other
                                // branches reach the wrapper below, whose finally still clears the
                                // key.
                                logger.error("create user Exceptiop:{}", e.getMessage());
                            }
                        } else if (faceData.getAction().equals(FaceOperateEnums.LOWER_EQUIPMENT.getValue())) {
                            logger.info("--------------execute person lower equipment service--------------------");
                            // The person is created under the real name, with personnelId as its
                            // id.
                            ResponseInfo info = createUser(faceData.getIp(), faceData.getPort(), PASS, JSON.toJSONString(new Person(faceData.getName(), "", faceData.getPersonnelId())));
                            if (info.getSuccess() && info.getResult() == 1) {
                                // The device's data reply is parsed as a Person, and its id is the
                                // personId the image is attached to.
                                Person person = JSON.parseObject(info.getData(), Person.class);
                                // faceId is sent empty.
                                ResponseInfo createImgInfo = createImg(faceData.getIp(), faceData.getPort(), PASS, person.getId(), "", faceData.getImgBase64());
                                if (createImgInfo.getResult() == 1) {
                                    logger.info("create userImg success,userId=" + person.getId());
                                    removeAction(faceData.getTimeStamp(), faceData.getAction());
                                } else {
                                    logger.info("create userImg fail,expection:" + createImgInfo.getMsg());
                                }
                            } else {
                                logger.info("create user fail,expection:" + info.getMsg());
                                // A failed create still removes the instruction, so it is not
                                // retried, unlike a failed image upload.
                                removeAction(faceData.getTimeStamp(), faceData.getAction());
                            }
                        } else if (faceData.getAction().equals(FaceOperateEnums.REMOVE_PERSON.getValue())) {
                            logger.info("--------------remove person service--------------------");
                            // Deletes by personnelId itself, not by the postfixed temporary id.
                            ResponseInfo info = deletePersonInfo(faceData.getIp(), faceData.getPort(), PASS, faceData.getPersonnelId());
                            if (info.getResult() == 1) {
                                logger.info("remove user success,userId=" + faceData.getPersonnelId());
                                removeAction(faceData.getTimeStamp(), faceData.getAction());
                            } else {
                                logger.info("remove user fail,userId=" + faceData.getPersonnelId());
                            }
                        }
                    }
                };
                // The finally releases the key on success, failure or exception. An instruction
                // still on the remote list can then be queued again by a later pull.
                executor.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        pendingActions.remove(actionKey);
                    }
                });
            }

        }
    }

    /**
     * Posts {"timeStamp":…,"action":…} as JSON; the response is not read.
     */
    private void removeAction(String timeStamp, String action) {
        Map<String, String> deleteAction = new HashMap<>();
        deleteAction.put("timeStamp", timeStamp);
        deleteAction.put("action", action);
        HttpClientUtil.doPostForJson(ACTION_DELETE_URL, JSON.toJSONString(deleteAction));
    }

    /**
     * Sends pass and id as form fields. The synchronized lock is shared with the other three
     * device calls on this instance.
     */
    private synchronized ResponseInfo deletePersonInfo(String ip, String port, String pass, String personId) {
        String personDeleteUrl = CommonConstantEnmus.HTTP_PREFIX.getValue() + ip + CommonConstantEnmus.COLON.getValue() + port + PERSON_DELETE_SERVICE;
        ResponseInfo info = new ResponseInfo();
        Map<String, String> personMap = new HashMap<>();
        personMap.put("pass", pass);
        personMap.put("id", personId);
        String result = HttpClientUtil.doPostForPram(personDeleteUrl, personMap);
        JSONObject object = JSONObject.parseObject(result);
        // data is kept as its string form; result, success and msg are cast straight from the
        // parsed reply.
        info.setData(object.get("data") == null ? null : object.get("data").toString());
        info.setResult((Integer) object.get("result"));
        info.setSuccess((Boolean) object.get("success"));
        info.setMsg((String) object.get("msg"));
        return info;
    }

    /**
     * The person travels as a JSON string inside the "person" form field. Callers read the created
     * Person back from data.
     */
    private synchronized ResponseInfo createUser(String ip, String port, String pass, String personJson) {
        String createUserURL = CommonConstantEnmus.HTTP_PREFIX.getValue() + ip + CommonConstantEnmus.COLON.getValue() + port + CREATE_USER_SERVICE;
        ResponseInfo info = new ResponseInfo();
        Map<String, String> initMap = new HashMap<>();
        initMap.put("pass", pass);
        initMap.put("person", personJson);
        String result = HttpClientUtil.doPostForPram(createUserURL, initMap);
        JSONObject object = JSONObject.parseObject(result);
        info.setData(object.get("data") == null ? null : object.get("data").toString());
        info.setResult((Integer) object.get("result"));
        info.setSuccess((Boolean) object.get("success"));
        info.setMsg((String) object.get("msg"));
        return info;
    }

    /**
     * Asks the terminal to capture a face for personId; callers check only result, not success.
     */
    private synchronized ResponseInfo takePhoto(String ip, String port, String pass, String personId) {
        String takeImgUrl = CommonConstantEnmus.HTTP_PREFIX.getValue() + ip + CommonConstantEnmus.COLON.getValue() + port + TAKE_IMG_SERVICE;
        ResponseInfo info = new ResponseInfo();
        Map<String, String> takeImgMap = new HashMap<>();
        takeImgMap.put("pass", pass);
        takeImgMap.put("personId", personId);
        String imgResult = HttpClientUtil.doPostForPram(takeImgUrl, takeImgMap);
        JSONObject object = JSONObject.parseObject(imgResult);
        info.setData(object.get("data") == null ? null : object.get("data").toString());
        info.setResult((Integer) object.get("result"));
        info.setSuccess((Boolean) object.get("success"));
        info.setMsg((String) object.get("msg"));
        return info;
    }

    /**
     * Uploads a base64 image for personId and faceId.
     */
    private synchronized ResponseInfo createImg(String ip, String port, String pass, String personId, String faceId, String imgBase64) {
        String createImgUrl = CommonConstantEnmus.HTTP_PREFIX.getValue() + ip + CommonConstantEnmus.COLON.getValue() + port + CREATE_IMG_SERVICE;
        ResponseInfo info = new ResponseInfo();
        Map<String, String> createImg = new HashMap<>();
        createImg.put("pass", pass);
        createImg.put("personId", personId);
        createImg.put("faceId", faceId);
        createImg.put("imgBase64", imgBase64);
        String createImgResult = HttpClientUtil.doPostForPram(createImgUrl, createImg);
        JSONObject object = JSONObject.parseObject(createImgResult);
        // Unlike the other three device calls, an unparseable reply returns a ResponseInfo with no
        // fields set.
        if (null == object) {
            return info;
        }
        info.setData(object.get("data") == null ? null : object.get("data").toString());
        info.setResult((Integer) object.get("result"));
        info.setSuccess((Boolean) object.get("success"));
        info.setMsg((String) object.get("msg"));
        return info;
    }

}
