/*
 * Handles device callbacks for captured photos, heartbeats and recognition events by fetching any
 * image from the calling device, Base64-encoding it and forwarding JSON to a push service
 * configured in properties. The URLs, port and password are read once when the class loads. After
 * pushing a photo, getUserImg sends up to three timed delete requests for the temporary person,
 * and getIdentifyInfo maps the push reply code to a face rollback response. ftpToBase64 is the
 * shared fetch-and-encode helper and returns an empty string on any failure.
 */
package com.dralevo.worksite.face.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dralevo.worksite.face.common.util.HttpClientUtil;
import com.dralevo.worksite.face.common.util.MethodUtil;
import com.dralevo.worksite.face.common.util.PropertiesUtil;
import com.dralevo.worksite.face.enums.CommonConstantEnmus;
import com.dralevo.worksite.face.enums.FaceDeviceEntryTypeEnums;
import com.dralevo.worksite.face.model.RequestVo;
import com.dralevo.worksite.face.model.ResponseVo;
import com.dralevo.worksite.face.service.ICallBackService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CallBackServiceImpl implements ICallBackService {

    /**
     * Waits before each delete attempt in getUserImg, in milliseconds: 1000 before the first, 3000
     * before the second and 5000 before the third, so a fully failing run blocks the calling
     * thread about nine seconds.
     */
    private static final long ONE_TIME_RETYR = 1000;
    private static final long THREE_TIME_RETYR = 3000;
    private static final long FIVE_TIME_RETRY = 5000;

    private static final Logger logger = LoggerFactory.getLogger(CallBackServiceImpl.class);

    /**
     * Sent as the "pass" form field with every person delete request.
     */
    private static final String PASS = PropertiesUtil.getValue("face.recognition.pass");

    private static final String TEMPORARY_PERSON_POSTFIX = PropertiesUtil.getValue("temporary.person.postfix");

    private static final String FACE_RECOGNITION_PORT =  PropertiesUtil.getValue("face.recognition.port");

    private static final String PUSH_IMG_URL = PropertiesUtil.getValue("pushOrPull.data.url") + PropertiesUtil.getValue("push.img.service");

    private static final String PUSH_DEVICE_HEARTBEAT_URL = PropertiesUtil.getValue("pushOrPull.data.url") + PropertiesUtil.getValue("push.heartBeat.service");

    private static final String PUSH_FACE_IDENTIFYINFO_URL = PropertiesUtil.getValue("pushOrPull.data.url") + PropertiesUtil.getValue("push.faceIdentify.service");

    private static final String QUERY_SERVICE = PropertiesUtil.getValue("face.recognition.port")+ PropertiesUtil.getValue("face.recognition.service.queryUser");

    /**
     * Device port followed by the delete path; the delete URL prefixes it with the scheme, the
     * device IP and a colon.
     */
    private static final String PERSON_DELETE_SERVICE = PropertiesUtil.getValue("face.recognition.port") + PropertiesUtil.getValue("face.recognition.service.personDel");

    @Override
    public ResponseVo getUserImg(RequestVo request) {
        String imgurl = request.getStringValue("newImgPath");
        String deviceKey = request.getStringValue("deviceKey");
        String ip = request.getStringValue("ip");
        String personId = request.getStringValue("personId");
        // Only ids ending with the temporary postfix are processed, and the postfix is stripped so
        // the push carries the real id; any other id skips all work and returns success.
        if (personId.endsWith(TEMPORARY_PERSON_POSTFIX)){
            // 获取真实person_id
            personId = personId.substring(0,personId.length() - TEMPORARY_PERSON_POSTFIX.length());
            logger.info("---push takephoto img, imgUrl=" + imgurl +"---");
            try {
                // The image is fetched from the address the callback came from (request.getIp()),
                // not from the "ip" parameter; an empty result means ftpToBase64 rejected the URL
                // or failed to read it.
                String codeStr = ftpToBase64(imgurl, request.getIp());
                if (MethodUtil.isEmpty(codeStr)){
                    return ResponseVo.getErrorResult();
                }
                Map<String, String> map = new HashMap<>();
                // Sent as a data URI so the receiver gets the picture inline rather than a path on
                // the device.
                map.put("imgUrl", "data:image/png;base64,"+codeStr);
                map.put("ip", ip);
                map.put("personId", personId);
                map.put("deviceKey", deviceKey);
                map.put("port", FACE_RECOGNITION_PORT);

                // 推送抓拍数据
                HttpClientUtil.doPostForJson(PUSH_IMG_URL, JSON.toJSONString(map));

                // 第一次删除临时人员
                personId = personId + TEMPORARY_PERSON_POSTFIX;
                // The postfix is re-appended so the delete names the same temporary id the device
                // reported; the one-second wait precedes the first attempt.
                Thread.sleep(ONE_TIME_RETYR);
                Map<String, String> imgMap = new HashMap<>();
                imgMap.put("pass", PASS);
                imgMap.put("id", personId);
                // Joins HTTP_PREFIX, the calling device's IP, COLON and PERSON_DELETE_SERVICE, so
                // the delete goes back to the device that sent the callback.
                String personDeleteUrl = CommonConstantEnmus.HTTP_PREFIX.getValue()+request.getIp()+CommonConstantEnmus.COLON.getValue()+PERSON_DELETE_SERVICE;

                String result = HttpClientUtil.doPostForPram(personDeleteUrl, imgMap);
                JSONObject object = JSONObject.parseObject(result);
                // The device reply is parsed as JSON, and its boolean "success" decides whether
                // another attempt follows.
                Boolean firstResult = (Boolean) object.get("success");
                if (firstResult){
                    logger.info("第一次删除临时人员成功,用户的id："+ personId);
                } else {
                    //等待三秒后再删一次
                    Thread.sleep(THREE_TIME_RETYR);
                    Map<String, String> imgMap1 = new HashMap<>();
                    imgMap1.put("pass", PASS);
                    imgMap1.put("id", personId);
                    logger.info("第一次删除临时人员失败,exception ：" + object.get("msg").toString());
                    String result1 = HttpClientUtil.doPostForPram(personDeleteUrl, imgMap1);
                    JSONObject object1 = JSONObject.parseObject(result1);
                    Boolean secondResult = (Boolean) object1.get("success");
                    if (secondResult){
                        logger.info("第二次删除临时人员成功,用户的id："+ personId);
                    } else {
                        logger.info("第二次删除临时人员失败,exception ：" + object1.get("msg").toString());
                        //等待五秒后再删一次
                        Thread.sleep(FIVE_TIME_RETRY);
                        Map<String, String> imgMap2 = new HashMap<>();
                        imgMap2.put("pass", PASS);
                        imgMap2.put("id", personId);
                        // The third attempt's reply is not read; whatever it returns, the method
                        // goes on to report success.
                        HttpClientUtil.doPostForPram(personDeleteUrl, imgMap2);
                    }
                }
            } catch (Exception ex){
                // Any failure in the push, the parsing or the deletes, including an interrupted
                // sleep, ends in an error result.
                logger.info("-------------推送图片失败!---------------,exception:" + ex.getMessage());
                return ResponseVo.getErrorResult();
            }
        }

        return ResponseVo.getSuccResult();
    }

    @Override
    public ResponseVo getheartbeaInfo(RequestVo request) {
        String deviceKey = request.getStringValue("deviceKey");
        String ip = request.getStringValue("ip");
        logger.info("-------------push heartbeat status， deviceKey="+deviceKey+"|ip="+ip+"---------------");
        Map<String, String> map = new HashMap<>();
        map.put("deviceKey", deviceKey);
        map.put("ip", ip);
        map.put("port", FACE_RECOGNITION_PORT);
        // A failed push is only logged; the device always receives a success result.
        try {
            HttpClientUtil.doPostForJson(PUSH_DEVICE_HEARTBEAT_URL, JSON.toJSONString(map));
        } catch (Exception e) {
            logger.error("device heartBeat status push exception. msg="+ e.getMessage());
        }
        return ResponseVo.getSuccResult();
    }

    @Override
    public ResponseVo getIdentifyInfo(RequestVo request) {
        String deviceKey = request.getStringValue("deviceKey");
        String ip = request.getStringValue("ip");
        String personId = request.getStringValue("personId");
        String path = request.getStringValue("path");
        String fileName = request.getStringValue("fileName");
        String type = request.getStringValue("type");
        Integer openType = 1;
        Integer logStatus = 1;
        // type is compared with the string codes of FaceDeviceEntryTypeEnums: "card_1" gives
        // openType 2, "face_2" gives logStatus 2, and anything else, including "face_0" or null,
        // keeps both at 1.
        if (FaceDeviceEntryTypeEnums.CARD_ENTRY.getCode().equals(type)){
            openType = 2;
        }
        if (FaceDeviceEntryTypeEnums.FACE_RECOGNITION_FAIL_ENTRY.getCode().equals(type)){
            logStatus = 2;
        }
        // The image comes from the calling device; if it cannot be fetched, codeUrl is an empty
        // string and is still pushed.
        String codeUrl = ftpToBase64(path, request.getIp());
        logger.info("-----------push faceIdentify Infomation， deviceKey="+deviceKey+"|ip="+ip+"---------------");
        Map<String, String> map = new HashMap<>();
        map.put("codeUrl", codeUrl);
        map.put("ip", ip);
        map.put("personId", personId);
        map.put("fileName", fileName);
        map.put("deviceKey", deviceKey);
        map.put("logStatus", logStatus.toString());
        map.put("openType", openType.toString());
        map.put("port", FACE_RECOGNITION_PORT);
        try {
            String result = HttpClientUtil.doPostForJson(PUSH_FACE_IDENTIFYINFO_URL, JSON.toJSONString(map));
            ResponseVo responseVo = JSON.parseObject(result,ResponseVo.class);
            // A reply with code "0" becomes the rollback success result; any other code, or an
            // exception while posting or parsing, becomes the rollback error result.
            if ("0".equals(responseVo.getCode())){
                return ResponseVo.getFaceRollBackSucessResult();
            } else {
                return ResponseVo.getFaceRollBackErrorResult();
            }
        } catch (Exception e) {
            logger.error("faceIdentity information push exception. msg="+ e.getMessage());
            return ResponseVo.getFaceRollBackErrorResult();
        }
    }

    /**
     * Returns the Base64 text of the resource at ftpUrl, or an empty string when the URL is
     * malformed, its scheme is not ftp, http or https, its host differs from deviceIp, or reading
     * fails.
     */
    private String ftpToBase64(String ftpUrl, String deviceIp){
        String codeUrl = "";
        try {
            URL url = new URL(ftpUrl);
            String protocol = url.getProtocol();
            if ((!"ftp".equalsIgnoreCase(protocol) && !"http".equalsIgnoreCase(protocol)
                    && !"https".equalsIgnoreCase(protocol)) || !url.getHost().equals(deviceIp)) {
                logger.info("-------------图片地址协议不支持或不在回调设备上!---------------,url:" + ftpUrl);
                return codeUrl;
            }
            BufferedInputStream bis = new BufferedInputStream(url.openStream());
            ByteArrayOutputStream out = null;
            byte[] temp = new byte[1024];
            try  {
                out = new ByteArrayOutputStream(1024);
                int size = 0;
                // Copies the stream in 1024-byte chunks until read returns -1, so the whole image
                // is held in memory before encoding.
                while ((size = bis.read(temp)) != -1) {
                    out.write(temp, 0, size);
                }
                byte[] content = out.toByteArray();
                // Base64 output is ASCII, so decoding it as UTF-8 yields the same characters.
                codeUrl = new String(Base64.getEncoder().encode(content), "UTF-8");
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                logger.info("-------------图片转换成base64字符串失败!---------------,exception:" + ex.getMessage());
            }finally {
                // Both streams are closed here even when reading failed; a close failure is only
                // printed and does not change the returned value.
                try {
                    if (bis != null){
                        bis.close();
                    }
                    if (out != null){
                        out.close();
                    }
                }catch (IOException ex){
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return codeUrl;
    }
}
