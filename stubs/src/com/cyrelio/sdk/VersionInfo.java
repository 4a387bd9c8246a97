/*
 * Stand-in for the card-reader SDK's version bean (com.cyrelio.sdk.VersionInfo), not in the tree and not served
 * by any registry: the setters KaerReadClient.getVersionInfo() calls.
 */
package com.cyrelio.sdk;

public class VersionInfo
{
    private String versionName, versionDetail;
    private int versionCode;

    public void setVersionName(String versionName)
    {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode)
    {
        this.versionCode = versionCode;
    }

    public void setVersionDetail(String versionDetail)
    {
        this.versionDetail = versionDetail;
    }
}
