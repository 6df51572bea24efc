/*
 * Holds two public string constants: a support page address and an SDK key.
 */
package com.elveRel.Data.ScreenShare;

public class Constants {
    public static final String TEAMVIEWERURL = "https://screenshare.example/support";
    public static final String TEAMVIEWERSDKKEY = "YOUR_TEAMVIEWER_SDK_KEY";

}
