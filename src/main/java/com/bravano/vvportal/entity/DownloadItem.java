package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * The member (user) record: one row of the member table, the current user in
 * MyApplication.pushSetting. The constructor takes the member_* columns in table order.
 */
public class DownloadItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Server user id (member_id); 0 for the placeholder guest. */
    public int memberId;
    /** 1 account, 2 guest, 3 and up third-party logins. */
    public int userType;
    public int memberGender;
    /** Milliseconds. */
    public long birthday;
    public double memberYue;
    public String memberIdentifier;
    public String memberLoginToken;
    public String memberNickname;
    public String memberAccount;
    public String memberMobile;
    public String memberMail;
    public String memberLogoUrl;
    public int province;
    public int memberLoginStatus;
    public long memberLoginTime;

    public DownloadItem(int memberId, int userType, int memberGender, long birthday, double memberYue,
                        String memberIdentifier, String memberLoginToken, String memberNickname,
                        String memberAccount, String memberMobile, String memberMail, String memberLogoUrl,
                        int province, int memberLoginStatus, long memberLoginTime) {
        this.memberId = memberId;
        this.userType = userType;
        this.memberGender = memberGender;
        this.birthday = birthday;
        this.memberYue = memberYue;
        this.memberIdentifier = memberIdentifier;
        this.memberLoginToken = memberLoginToken;
        this.memberNickname = memberNickname;
        this.memberAccount = memberAccount;
        this.memberMobile = memberMobile;
        this.memberMail = memberMail;
        this.memberLogoUrl = memberLogoUrl;
        this.province = province;
        this.memberLoginStatus = memberLoginStatus;
        this.memberLoginTime = memberLoginTime;
    }
}
