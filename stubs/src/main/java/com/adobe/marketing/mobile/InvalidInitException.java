/*
 * Stand-in for the Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile), which is not
 * served here. Not the real library: it sends nothing, it records each call it gets with one
 * android.util.Log line (name and values).
 */
package com.adobe.marketing.mobile;

/**
 * Stand-in: thrown when an extension is registered before MobileCore has an Application.
 */
public class InvalidInitException extends Exception {
    public InvalidInitException(String message) {
        super(message);
    }
}
