package com.beldedex.flip.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.util.concurrent.Callable;

/**
 * Bridge object exposed to page JavaScript. JavascriptInterface methods run on a WebView
 * background thread, not the UI thread.
 */
public class WebAppInterface {
    Context mContext;
    Callable<String> callBack;
    String currentAnswers;
    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
    }

    /** Receives the current answers from the web page and notifies the callback */
    @JavascriptInterface
    public void getAnswersAlt(String data) {
        // Data is stored before the callback runs so the callback can read it through
        // getCurrentAnswers. The callback's return value is ignored, and its exceptions are only
        // printed.
        currentAnswers = data;
        if(callBack!=null){
            try {
                callBack.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getCurrentAnswers(){
        return currentAnswers;
    }

    public void setCallBack(Callable<String> val){
        callBack = val;
    }
}
