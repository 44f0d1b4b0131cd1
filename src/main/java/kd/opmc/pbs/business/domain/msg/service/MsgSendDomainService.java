/*
 * Writes message records for a configured message, one record per receiver. Each record carries
 * the business object and the link parameters used to open it.
 */
package kd.opmc.pbs.business.domain.msg.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 消息发送领域服务：按消息配置给用户发送消息，每个接收人一条消息记录（pbs_message）
 */
public class MsgSendDomainService {
    private static final MsgSendDomainService INSTANCE = new MsgSendDomainService();
    private static final HRBaseServiceHelper MESSAGE_HELPER = new HRBaseServiceHelper("pbs_message");

    public static MsgSendDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 发送带跳转链接的消息：业务对象（实体、id）与链接参数随消息保存，用于打开该业务对象
     */
    public void sendMessageWithUrl(Long msgConfigId, List<Long> receiverUserIds, DynamicObject bizObject, Map<String, String> urlParams,
            String title) {
        // The sender is the current user, and all records share one timestamp taken once before
        // the loop.
        long senderId = UserServiceHelper.getCurrentUserId();
        Date now = new Date();
        List<DynamicObject> messages = new ArrayList<>();
        for (Long receiverId : receiverUserIds) {
            DynamicObject message = MESSAGE_HELPER.generateEmptyDynamicObject();
            message.set("msgconfig", msgConfigId);
            message.set("title", title);
            message.set("receiver", receiverId);
            message.set("sender", senderId);
            // The business object is stored as its entity name and primary key, which is what the
            // link needs to find it again.
            message.set("bizentity", bizObject.getDataEntityType().getName());
            message.set("bizid", bizObject.getPkValue());
            // The parameters are stored as one JSON string produced by fastjson.
            message.set("urlparams", JSON.toJSONString(urlParams));
            message.set("sendtime", now);
            messages.add(message);
        }
        // All records are saved in one batch, and an empty receiver list saves an empty array.
        MESSAGE_HELPER.save(messages.toArray(new DynamicObject[0]));
    }
}
