/*
 * Response model for uploadProfilePic, carrying the URL of the uploaded picture.
 */
package com.branoro.iot.sdk;

/**
 * 用户上传图片后的响应结果
 *
 */
@SuppressWarnings("unused")
public class ProfilePicResult {
    public String profilePicUrl;
}
