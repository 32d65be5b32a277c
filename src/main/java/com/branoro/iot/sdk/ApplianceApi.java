/*
 * Builds appliance-related API calls, each tied to the current user session. Every method starts
 * from buildSessionRequest, adds the endpoint's own parameters, picks a JsonResultParser for the
 * expected response type, and returns an ApiCall built with POST. Creating that ApiCall signs the
 * request, so parameters cannot be added afterwards, and nothing is sent until the caller executes
 * it.
 */
package com.branoro.iot.sdk;

import android.text.TextUtils;

import java.util.List;

public final class ApplianceApi extends ApiRequestBuilder {

    /**
     * 查询相应设备类型下对应的SDK协议接口
     */
    public final ApiCall<LuaProtocolResponse> getLuaProtocol(final String mfCode, final String deviceType, final String modelNumber, final String sn, final String sv) {
        // Besides the session parameters this request also carries appId and appKey, and forwards
        // mfCode, deviceType, modelNumber, sn and sv unchecked under the server's key names.
        HttpRequest request = buildSessionRequest("appliance/protocol/lua/get");

        request.addParam("appId", appId);
        request.addParam("appKey", appKey);
        request.addParam("applianceMFCode", mfCode);
        request.addParam("applianceType", deviceType);
        request.addParam("modelNumber", modelNumber);
        request.addParam("applianceSn", sn);
        request.addParam("version", sv);

        JsonResultParser<LuaProtocolResponse> parser =
                new JsonResultParser<>(LuaProtocolResponse.class);

        // The POST literal makes ApiCall pick a non-GET code, so with the encrypted flag this goes
        // out either as plain POST or through the encrypted dispatch.
        return new ApiCall<>(request, parser, "POST");
    }

    /**
     * 修改用户设备
     */
    public final ApiCall<Void> modifyAppliance(final String applianceId, final String applianceName, final String applianceDes) {
        HttpRequest request = buildSessionRequest("appliance/info/modify");
        request.addParam("applianceId", applianceId);
        request.addParam("applianceName", applianceName);
        // TextUtils.isEmpty is true for both null and empty text, so the description is sent only
        // when it has content.
        if (!TextUtils.isEmpty(applianceDes)) {
            request.addParam("applianceDes", applianceDes);
        }

        JsonResultParser<Void> parser = new JsonResultParser<>(Void.class);
        return new ApiCall<>(request, parser, "POST");
    }


    /**
     * 获取家电的真实类型
     */
    public final ApiCall<ApplianceTypeListResponse> listApplianceTypes() {
        HttpRequest request = buildSessionRequest("appliance/type/list/get");
        // The applianceType value is a fixed string sent as given, not derived from any argument.
        request.addParam("applianceType", "0xFF");

        JsonResultParser<ApplianceTypeListResponse> parser =
                new JsonResultParser<>(ApplianceTypeListResponse.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /**
     * 设备透传接口
     */
    public final ApiCall<TransparentResponse> sendTransparentCommand(final String order, final String applianceId) {
        HttpRequest request = buildSessionRequest("appliance/transparent/send");
        request.addParam("applianceId", applianceId);
        // funId is always the fixed text 0000; only order and applianceId come from the caller.
        request.addParam("funId", "0000");
        request.addParam("order", order);
        JsonResultParser<TransparentResponse> parser = new JsonResultParser<>(TransparentResponse.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /**
     * 获取设备的token列表
     */
    public final ApiCall<TokenListResponse> getToken(final String udpId) {
        HttpRequest request = buildSessionRequest("iot/secure/getToken");
        // The parameter key is the lower-case udpid, unlike the argument name.
        request.addParam("udpid", udpId);

        JsonResultParser<TokenListResponse> parser = new JsonResultParser<>(TokenListResponse.class);
        return new ApiCall<>(request, parser, "POST");
    }


    /**
     * 查询设备是否被绑定设备
     */
    public final ApiCall<BindInfoResponse> getBindInfo(final String applianceId) {
        HttpRequest request = buildSessionRequest("appliance/info/bind/get");
        request.addParam("applianceId", applianceId);

        JsonResultParser<BindInfoResponse> parser = new JsonResultParser<>(BindInfoResponse.class);
        return new ApiCall<>(request, parser, "POST");
    }


    /**
     * 查询关联到用户的设备
     */
    public final ApiCall<ApplianceListResult> listUserAppliances() {
        // Only the common session parameters are sent, so the result depends solely on the
        // session.
        HttpRequest request = buildSessionRequest("appliance/user/list/get");
        JsonResultParser<ApplianceListResult> parser =
                new JsonResultParser<>(ApplianceListResult.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /**
     * 用户发送设备分享请求到设备owner
     */
    public final ApiCall<Void> sendShareRequest(final String applianceId, final String userId) {
        HttpRequest request = buildSessionRequest("appliance/user/share/request/send");
        // Both ids are added unchecked, so null or empty values are passed straight to
        // HttpRequest.
        request.addParam("applianceId", applianceId);
        request.addParam("userId", userId);

        JsonResultParser<Void> parser = new JsonResultParser<>(Void.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /**
     * 设备owner对设备分享请求的回应
     */
    public final ApiCall<Void> respondShareRequest(final String applianceId, final String userId, final boolean approved) {
        HttpRequest request = buildSessionRequest("appliance/user/share/response");
        request.addParam("applianceId", applianceId);
        request.addParam("userId", userId);

        // Approval is encoded as status 1 and refusal as status 2.
        if (approved) {
            request.addParam("status", "1");
        } else {
            request.addParam("status", "2");
        }

        JsonResultParser<Void> parser = new JsonResultParser<>(Void.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /**
     * The invited user's answer to a share invitation (the owner's inviteShare), sent to
     * appliance/user/share/invite/response with the same status values as respondShareRequest.
     */
    public final ApiCall<Void> respondInvitation(final String applianceId, final String inviterId, final boolean accept) {
        HttpRequest request = buildSessionRequest("appliance/user/share/invite/response");
        request.addParam("applianceId", applianceId);
        // The inviter's id travels under the userId key.
        request.addParam("userId", inviterId);
        request.addParam("status", accept ? "1" : "2");

        JsonResultParser<Void> parser = new JsonResultParser<>(Void.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /**
     * 绑定设备
     */
    public final ApiCall<ApplianceModel> bindAppliance(final String referSn, final String applianceName, final String applianceType, final String modelNumber, final String applianceDes) {
        HttpRequest request = buildSessionRequest("appliance/user/bind");
        // The reference serial is encrypted with the configured public key before it is signed and
        // sent; modelNumber and applianceDes are added only when non-empty.
        request.addParam("referSn", CryptoUtils.encrypt(referSn, sdkConfig.publicKey));
        request.addParam("applianceName", applianceName);
        request.addParam("applianceType", applianceType);
        if (!TextUtils.isEmpty(modelNumber)) {
            request.addParam("modelNumber", modelNumber);
        }
        if (!TextUtils.isEmpty(applianceDes)) {
            request.addParam("applianceDes", applianceDes);
        }
        JsonResultParser<ApplianceModel> parser = new JsonResultParser<>(ApplianceModel.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /**
     * 注销或者解绑定注册设备
     */
    public final ApiCall<Void> unbindAppliance(final String applianceId) {
        HttpRequest request = buildSessionRequest("appliance/user/unbind");
        request.addParam("applianceId", applianceId);

        JsonResultParser<Void> parser = new JsonResultParser<>(Void.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /**
     * app用户分享设备给其他人
     */
    public final ApiCall<Void> inviteShare(final String userId, final String applianceId) {
        HttpRequest request = buildSessionRequest("appliance/user/share/invite/send");
        request.addParam("applianceId", applianceId);
        request.addParam("userId", userId);

        JsonResultParser<Void> parser = new JsonResultParser<>(Void.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /*取消设备分享*/
    public final ApiCall<Void> cancelShare(final String userId, final String applianceId) {
        HttpRequest request = buildSessionRequest("appliance/user/share/cancel");

        // Unlike most calls here, this one also adds appId on top of the session parameters.
        request.addParam("appId", appId);
        request.addParam("applianceId", applianceId);
        request.addParam("userId", userId);
        JsonResultParser<Void> parser = new JsonResultParser<>(Void.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /*查被分享用户列表*/
    public final ApiCall<ShareUserListResult> listShareUsers(List<String> applianceIds) {
        HttpRequest request = buildSessionRequest("appliance/share/user/list");

        // Joins the ids with commas, for example [a, b] gives "a,b"; an empty list gives "".
        String joinedIds = "";
        // Iterating a null list throws a NullPointerException, so applianceIds must not be null.
        for (String item : applianceIds) {
            joinedIds = joinedIds + item + ",";
        }
        if (joinedIds.length() > 0) {
            joinedIds = joinedIds.substring(0, joinedIds.length() - 1);
        }
        // An empty list still sends applianceIds, with empty text as its value.
        request.addParam("applianceIds", joinedIds);
        JsonResultParser<ShareUserListResult> parser = new JsonResultParser<>(ShareUserListResult.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /*检查设备热点是否存在*/
    public final ApiCall<DeviceListResult> checkApExists(String sn, final String randomCode) {
        HttpRequest request = buildSessionRequest("appliance/sn/apExists");
        request.addParam("appId", appId);
        // Removing every 0 leaves nothing only when sn is empty or all zeros, such as 0000, and
        // such a value is sent as is; 00A1 leaves A1 and is encrypted with the public key. A null
        // sn throws here.
        if (sn.replaceAll("0", "").equals("")) {
            request.addParam("sn", sn);
        } else {
            request.addParam("sn", CryptoUtils.encrypt(sn, sdkConfig.publicKey));
        }

        request.addParam("randomCode", randomCode);

        JsonResultParser<DeviceListResult> parser = new JsonResultParser<>(DeviceListResult.class);
        return new ApiCall<>(request, parser, "POST");
    }

    /*检查固件是否更新*/
    public final ApiCall<FirmwareListResult> checkUpdate(final String applianceId) {
        // The response is parsed as FirmwareListResult, the same type getCurrentVersion uses; the
        // two calls differ only in endpoint.
        HttpRequest request = buildSessionRequest("device/update/check");
        request.addParam("applianceId", applianceId);
        JsonResultParser<FirmwareListResult> parser = new JsonResultParser<>(FirmwareListResult.class);
        return new ApiCall<>(request, parser, "POST");

    }

    /*固件升级确认接口*/
    public final ApiCall<Void> confirmUpdate(final String applianceId) {
        HttpRequest request = buildSessionRequest("device/update/confirm");
        request.addParam("applianceId", applianceId);
        // confirm is always 1, so this call can only confirm an update.
        request.addParam("confirm", "1");
        JsonResultParser<Void> parser = new JsonResultParser<>(Void.class);
        return new ApiCall<>(request, parser, "POST");

    }

    /**
     * 获取设备当前版本号
     *
     * @param applianceId 设备Id
     * @return 结果
     */
    public final ApiCall<FirmwareListResult> getCurrentVersion(final String applianceId) {
        HttpRequest request = buildSessionRequest("device/update/cur_version");
        request.addParam("applianceId", applianceId);
        JsonResultParser<FirmwareListResult> parser = new JsonResultParser<>(FirmwareListResult.class);
        return new ApiCall<>(request, parser, "POST");

    }

}
