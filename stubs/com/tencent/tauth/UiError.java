/*
 * Stand-in for the QQ open SDK's com.tencent.tauth.UiError (the SDK is not served to this build).
 * The app only names the type.
 */
package com.tencent.tauth;

public class UiError {
}
