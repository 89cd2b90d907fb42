package com.bravano.vvportal.entity;

/**
 * The app's own settings as MyApplication holds them: device, versions, the identity the portal
 * gave the app, the app configuration (72901 reply, client_setting) and the app-info flags.
 */
public class AppInfo {

    public String packageName;
    public int platformId;
    /** Model and OS release, e.g. "ModelX_13". */
    public String deviceModel;
    /** The app's identity id from the portal (AppPrefs app_is). */
    public String openAppId;
    /** The app's identity token (AppPrefs app_ts), sent as X-TOKEN. */
    public String token;
    public String oldVersion;
    public String curVersion;
    public String lastSrcVersion;
    /** App type: 1 single set, 3 and 5 store, 4 series. */
    public int appType;
    /** 1 shows the scan entry. */
    public int entryFlag;
    /** 1 shows the message red dot. */
    public int redDotFlag;
    /** Login page state. */
    public int bookStatus;
    /** Store category type. */
    public int selectedPosition;
    /** Forced and suggested update versions. */
    public String bookUrlA;
    public String bookUrlB;
    /** Update flag. */
    public int bookLevel;
    /** Update url. */
    public String bookNote;
    public int companyId;
    public String companyIdentifier;
    public String appIdentifier;
    public String coinName;
    /** Base of every file url (the server's speedUrl). */
    public String rootPath;
    public String shareUrl;
    public String appRegion;
}
