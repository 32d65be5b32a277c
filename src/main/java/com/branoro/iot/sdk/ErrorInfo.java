/*
 * Holds error report parameters in the inherited params store: type is fixed to "0" at
 * construction, and each setter writes one fixed key.
 */
package com.branoro.iot.sdk;

public final class ErrorInfo extends BaseParams {

    public ErrorInfo() {
        params.put("type", "0");
    }

    public final void setErrCode(String errCode) {
        params.put("errCode", errCode);
    }

    public final void setErrSubCode(String errSubCode) {
        params.put("errSubCode", errSubCode);
    }

    public final void setErrMsg(String errMsg) {
        params.put("errMsg", errMsg);
    }

}
