/*
 * Holds string identifiers for three coordinate system types and a five-entry, ascending table of
 * float weights, all read as static fields.
 */
package com.lanvador.ticket.baiduservice;

public class Utils {
    /** GCJ02坐标系 - 火星坐标系，google, soso等在国外使用的坐标系 */
    public static final String CoorType_GCJ02 = "gcj02";
    /** BD09MC 百度墨卡托坐标系-在国内，一般是和百度地图API或webAPI功能配合使用 */
    public static final String CoorType_BD09MC = "bd09";
    /** BD09LL 百度经纬度坐标系 */
    public static final String CoorType_BD09LL = "bd09ll";

    public static float[] EARTH_WEIGHT = new float[] {0.1f, 0.2f,  0.4f,  0.6f, 0.8f}; // 推算计算权重
}
