/*
 * Pairs a success flag with an untyped result payload.
 */
package com.dg.sdk.model;

public class CallbackResult{
    public boolean success;
    public Object data;
}
