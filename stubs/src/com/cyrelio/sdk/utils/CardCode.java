/*
 * Stand-in for the card-reader SDK's result-code texts (com.cyrelio.sdk.utils.CardCode), not in the tree and
 * not served by any registry. The codes are the ones KaerReadClient and these stand-ins return.
 */
package com.cyrelio.sdk.utils;

public class CardCode
{
    public static String errorCodeDescription(int code)
    {
        switch (code)
        {
            case 0: return "成功";
            case 1: return "读卡成功";
            case 2: return "未读到数据";
            case 7: return "未连接";
            case 8: return "参数错误";
            case 105: return "获取解码服务失败";
            case 128: return "寻卡失败";
            case 178: return "登录失败";
            case 208: return "设备忙";
            default: return "错误码：" + code;
        }
    }
}
