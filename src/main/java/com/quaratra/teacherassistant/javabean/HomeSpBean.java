package com.quaratra.teacherassistant.javabean;

/** A video template of the home list. */
public class HomeSpBean {
    public String bgvideo_id;
    public String title;
    public String description;
    public String cover_image;
    public String video_url;
}
