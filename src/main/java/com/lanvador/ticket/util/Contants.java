/*
 * Holds app-wide constants: integer request codes, kept distinct so results from different started
 * activities can be told apart, and base URLs for the API.
 */
package com.lanvador.ticket.util;

public class Contants {
    /**
     * Private so the class is never instantiated and is only read through its static fields.
     */
    private Contants() {
    }
    // 用于请求码
    public final static int INTENT_REQUEST_CODE_START_PLACE = 10;
    public final static int INTENT_REQUEST_CODE_END_PLACE = 11;
    public final static int INTENT_REQUEST_CODE_GETDATE = 12;
    public final static int INTENT_REQUEST_CODE_ADD_USER = 20;
    public final static int INTENT_REQUEST_CODE_CHILD = 21;
    public final static int INTENT_REQUEST_CODE_THIRDLOGIN = 22;
    /**
     * Codes are grouped by tens (10 to 12, 20 to 22, 30, 40 to 41, 50); a new code must not reuse
     * any existing value.
     */
    public final static int INTENT_REQUEST_CODE_PAYMENT = 30;
    public final static int INTENT_REQUEST_CODE_FILTER = 40;
    public final static int INTENT_REQUEST_CODE_FILTER_TIME = 41;
    public final static int INTENT_REQUEST_CODE_MODIFY_USRINFO = 50;

    //////////////////URL definetion ////////////////
    public final static String BASE_URL = "http://192.168.1.200:88/ticket/api/user/";// Local IP配置
    /**
     * Each base URL ends with a slash, so callers append a relative path directly.
     */
    public final static String BASE_SHORT_URL = "http://192.168.1.200:88/ticket/api/";// Local IP配置
    public final static String BASE_SHORT_URL_WAI_WANG_BEFORE = "http://203.0.113.2/ticket/api/";// 临时远程服务器上调前的IP配置
    public final static String BASE_SHORT_URL_WAI_WANG = "http://203.0.113.1/ticket/api/";// 正式远程服务器上调后的IP配置
}
