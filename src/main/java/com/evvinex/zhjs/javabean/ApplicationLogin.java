/*
 * A plain holder for login fields with no logic of its own. Nothing is checked or derived, so each
 * getter returns what its setter last stored, or null before that.
 */
package com.evvinex.zhjs.javabean;

/** Login data that another app hands to the launcher. */
public class ApplicationLogin
{
    private String type;
    private String loginApp;
    private String tokenType;
    private String token;
    private String username;

    public void setType(String type) { this.type = type; }
    public String getLoginApp() { return loginApp; }
    public void setLoginApp(String loginApp) { this.loginApp = loginApp; }
    public String getTokenType() { return tokenType; }
    public void setTokenType(String tokenType) { this.tokenType = tokenType; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
}
