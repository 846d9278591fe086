/*
 * Receives POST callbacks under /callBack and turns their form parameters into a RequestVo for the
 * injected ICallBackService. Each of the three handlers follows the same path: it builds a
 * RequestVo around the servlet request, copies a fixed set of parameter names into it, and returns
 * whatever the service method produces. getIdentifyInfo also derives a file name from the path and
 * can answer on its own, without calling the service, when the reported person is the stranger id.
 */
package com.dralevo.worksite.face.Controller;

import com.dralevo.worksite.face.enums.StrangerInfoEnums;
import com.dralevo.worksite.face.model.RequestVo;
import com.dralevo.worksite.face.model.ResponseVo;
import com.dralevo.worksite.face.service.ICallBackService;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/callBack")
public class CallBackServiceController {
    /**
     * Spring injects the single service that does the real work for every endpoint; each handler
     * here only gathers parameters for it.
     */
    @Autowired
    private ICallBackService callBackService;

    /**
     * Passes on newImgPath, ip, deviceKey and personId when they are present; any other parameter
     * name is ignored.
     */
    @RequestMapping(value = "/getUserImg",method = RequestMethod.POST)
    public ResponseVo getUserImg(HttpServletRequest request) {
        Map<String, String[]> parameterMap = request.getParameterMap();
        RequestVo requestVo = new RequestVo(null,null,request,null);
        Iterator iter = parameterMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry element = (Map.Entry) iter.next();
            Object strKey = element.getKey();
            String[] values=(String[])element.getValue();
            // Only the first value of a repeated parameter is kept, so "ip=a&ip=b" forwards "a".
            String value=values[0];
            //图片
            if("newImgPath".equals(strKey)){
                requestVo.putParam("newImgPath",value);
            }
            //设备IP
            if("ip".equals(strKey)){
                requestVo.putParam("ip",value);
            }
            //设备码
            if("deviceKey".equals(strKey)){
                requestVo.putParam("deviceKey",value);
            }
            //人员id
            if("personId".equals(strKey)){
                requestVo.putParam("personId",value);
            }
        }
        return  callBackService.getUserImg(requestVo);
    }

    /**
     * A heartbeat forwards just deviceKey and ip to the service.
     */
    @RequestMapping(value = "/heartbeat",method = RequestMethod.POST)
    public ResponseVo heartbeat(HttpServletRequest request) {
        Map<String, String[]> parameterMap = request.getParameterMap();
        RequestVo requestVo = new RequestVo(null,null,request,null);
        Iterator iter = parameterMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry element = (Map.Entry) iter.next();
            Object strKey = element.getKey();
            String[] values=(String[])element.getValue();
            String value=values[0];
            //返回设备标识
            if("deviceKey".equals(strKey)){
                requestVo.putParam("deviceKey",value);
            }
            //返回ip
            if("ip".equals(strKey)){
                requestVo.putParam("ip",value);
            }
        }
        return  callBackService.getheartbeaInfo(requestVo);
    }

    @RequestMapping(value = "/getIdentifyInfo",method = RequestMethod.POST)
    public ResponseVo getIdentifyInfo(HttpServletRequest request) {
        Map<String, String[]> parameterMap = request.getParameterMap();
        RequestVo requestVo = new RequestVo(null,null,request,null);
        Iterator iter = parameterMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry element = (Map.Entry) iter.next();
            Object strKey = element.getKey();
            String[] values=(String[])element.getValue();
            String value=values[0];
            // fileName is the text after the last underscore: "dir/12_34_face.jpg" gives
            // "face.jpg"; with no underscore, lastIndexOf returns -1 and the whole path is kept.
            if("path".equals(strKey)){
                requestVo.putParam("path",value);
                //获取图片名称
                requestVo.putParam("fileName",value.substring(value.lastIndexOf("_")+1));
            }
            if("ip".equals(strKey)){
                requestVo.putParam("ip",value);
            }
            if("deviceKey".equals(strKey)){
                requestVo.putParam("deviceKey",value);
            }
            if("personId".equals(strKey)){
                //识别到的人员信息不存在直接不回调
                if(value.equals(StrangerInfoEnums.STRANGER_ID.getPersonId())){
                    // Returning here skips the service call and discards the parameters already
                    // gathered, whatever else the request carries.
                    return  ResponseVo.getFaceRollBackSucessResult();
                }
                requestVo.putParam("personId",value);
            }
            if("type".equals(strKey)){
                requestVo.putParam("type",value);
            }
        }
        // Reached only when personId is missing or differs from the stranger id.
        return  callBackService.getIdentifyInfo(requestVo);
    }
}
