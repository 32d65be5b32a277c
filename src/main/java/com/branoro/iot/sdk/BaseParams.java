/*
 * Parameter set whose constructor puts "type" = "1" into the params map from ParamsBase.
 */
package com.branoro.iot.sdk;

/**
 * define base parameter
 */
public class BaseParams extends ParamsBase {

    public BaseParams(){
        this.params.put("type", "1");
    }
}
