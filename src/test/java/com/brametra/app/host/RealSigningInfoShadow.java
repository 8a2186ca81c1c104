/*
 * Host part: Robolectric's own SigningInfo shadow answers getApkContentsSigners() from a field of
 * its own, null for a SigningInfo that Android's APK parser built. This empty shadow takes its
 * place so that SigningInfo's real code answers, as on a device.
 */
package com.brametra.app.host;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class RealSigningInfoShadow {
}
