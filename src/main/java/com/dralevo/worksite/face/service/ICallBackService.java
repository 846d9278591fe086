package com.dralevo.worksite.face.service;

import com.dralevo.worksite.face.model.RequestVo;
import com.dralevo.worksite.face.model.ResponseVo;

public interface ICallBackService {

    /**
     * 推送人员抓拍图片信息
     * @param request
     * @return
     */
    ResponseVo getUserImg(RequestVo request);

    /**
     * 推送设备心跳信息
     * @param request
     * @return
     */
    ResponseVo getheartbeaInfo(RequestVo request);

    /**
     * 推送人脸识别设备扫脸信息
     * @param request
     * @return
     */
    ResponseVo getIdentifyInfo(RequestVo request);
}
