package com.quaratra.teacherassistant.javabean;

import java.util.List;

/** A page of the user's works (data of GETCZLIST). */
public class WorkBean {
    public List<LIST> list;

    public static class LIST {
        public String title;
        /** "1" generating, "2" done, "-1" failed. */
        public String status;
        public String video_cover;
        public String video_url;
        public String wvideo_url;
    }
}
