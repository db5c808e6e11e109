package com.quaratra.teacherassistant.net;

/** The server's addresses and the app's constants. */
public class NetConst {
    /** The server's base address: the setting teacherassistant.server (a system property). */
    public static final String BASE = System.getProperty("teacherassistant.server", "http://127.0.0.1:18080/");

    public static final String WXAPPID = "wx5e1c5c7d3f0a9b21";
    /** WeChat customer service: the company id and the chat's address. */
    public static final String KFCORPID = "ww3c7f5a2b8e1d0f64";
    public static final String KFURL = "https://work.weixin.qq.com/kfid/kfc0a1b2c3d4e5f6789";
    /** Corner radius (dp) of the covers in the lists. */
    public static final Integer IMAGZJ = 8;
    /** The toast of a request that failed or whose answer could not be read. */
    public static final String REQUEST_FAILED = "请求失败，请稍后再试";

    public static final String WXLOGIN = BASE + "api/login/wx";
    public static final String GETUSERINFO = BASE + "api/user/info";
    public static final String UPDATEUSER = BASE + "api/user/update";
    public static final String FEEDBACK = BASE + "api/feedback";
    public static final String HOMEDATAMB = BASE + "api/template/list";
    public static final String GETPAYCS = BASE + "api/pay/order";
    public static final String ADDFJ = BASE + "api/upload";
    public static final String SCSP = BASE + "api/video/make";
    public static final String GETCZLIST = BASE + "api/work/list";
    public static final String SCZFY = BASE + "api/blessing/make";
    public static final String ZUYLIST = BASE + "api/blessing/list";

    public static final String HYXY = BASE + "agreement/member.html";
    public static final String YHXY = BASE + "agreement/user.html";
    public static final String YSXY = BASE + "agreement/privacy.html";
}
