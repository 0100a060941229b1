package com.fenvirel.app.taxi340.sync;

/**
 * These values must match the authority and account type declared for the sync adapter and
 * authenticator.
 */
public class SyncConstants {
    /**
     * Authority of the sync provider
     */
    public static final String AUTHORITY = "com.fenvirel.app.taxi340.sync.SyncProvider";
    /**
     * Account type for the app's accounts
     */
    public static final String ACCOUNT_TYPE = "com.fenvirel.app.taxi340";
    /**
     * Authtoken type
     */
    public static final String AUTHTOKEN_TYPE = "com.fenvirel.app.taxi340.tokentype";

}
