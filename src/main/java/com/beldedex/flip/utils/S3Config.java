package com.beldedex.flip.utils;

public class S3Config {
    public String actionurl;
    public String accesskey;
    public String base64Policy;
    public String signature;
    public String path;

    public S3Config(String actionurl_, String accesskey_, String base64Policy_, String signature_, String path_){
        actionurl = actionurl_;
        accesskey = accesskey_;
        base64Policy = base64Policy_;
        signature = signature_;
        path = path_;
    }

    /**
     * A protocol-relative URL such as "//host/path" gets an "https:" prefix. Any other value is
     * returned unchanged, and a null actionurl throws.
     */
    public String getFullActionURL(){
        if(actionurl.startsWith("//")){
            return "https:" + actionurl;
        } else {
            return actionurl;
        }
    }
}
