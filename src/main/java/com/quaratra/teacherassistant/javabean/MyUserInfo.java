package com.quaratra.teacherassistant.javabean;

/** The user's profile (data.userinfo). */
public class MyUserInfo {
    public String bid;
    public String nickname;
    public String cover;
    public String sex;
    public String area;
    /** common, quarterly or another member type. */
    public String viptype;
}
