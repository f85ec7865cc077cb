/*
 * Static device queries read the screen size class and orientation from the resource
 * configuration, find the first non-loopback IP address of a chosen family, and get the default
 * WebView user agent. getIPAddress walks the network interfaces in turn and hands each address
 * list to tryGetAddress, which skips loopback addresses and works out the family. getAddress then
 * accepts or rejects one address and normalises IPv6 text.
 */
package fi.fenravo.kit.sanomakit_controlcenter.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import fi.fenravo.kit.sanomakit_base.SKLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceUtil {

    private DeviceUtil() {

    }

    /**
     * A null context is treated as not a tablet; otherwise the screen size bucket must be large or
     * extra large.
     */
    public static boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A null context counts as portrait, and so does any orientation value other than landscape,
     * such as undefined.
     */
    public static boolean isPortrait(Context context) {
        return context == null
                || context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Get IP address from first non-localhost interface
     * @param useIpv4  true=return ipv4, false=return ipv6
     * @return  address or empty string
     */
    public static String getIPAddress(boolean useIpv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                // Each non-loopback address of the interface is tried until one of the requested
                // family is found.
                String address = tryGetAddress(addrs, useIpv4);
                // The first interface that yields a match wins, so the result depends on the order
                // in which the system lists interfaces.
                if (!TextUtils.isEmpty(address)) {
                    return address;
                }
            }
        } catch (Exception e) {
            // Any exception while enumerating is logged and the method falls through to the empty
            // string, so callers get "" rather than null on failure.
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to get IP address.", e);
        }
        return "";
    }

    @Nullable
    private static String tryGetAddress(List<InetAddress> addrs, boolean useIpv4) {
        for (InetAddress addr: addrs) {
            if (!addr.isLoopbackAddress()) {
                String sAddr = addr.getHostAddress();
                // The family is read from the text form: IPv6 text always contains a colon and
                // dotted IPv4 text never does.
                boolean isIPv4 = sAddr.indexOf(':') < 0;
                String result = getAddress(sAddr, useIpv4, isIPv4);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Nullable
    private static String getAddress(String addr, boolean useIpv4, boolean isIPv4) {
        if (useIpv4) {
            return isIPv4 ? addr : null;
        }
        if (isIPv4) {
            return null;
        }
        // trim suffix
        int delim = addr.indexOf('%');
        // For example, "fe80::1%wlan0" loses its scope suffix and is uppercased to "FE80::1".
        addr = delim < 0 ? addr : addr.substring(0, delim);
        return addr.toUpperCase();
    }

    public static String getUserAgent(Context context) {
        // API 17 added a static getter, so no WebView or reflection is needed there.
        if (Build.VERSION.SDK_INT >= 17) {
            return WebSettings.getDefaultUserAgent(context);
        } else {
            try {
                Constructor<?> constructor;
                Class<?> webSettingsClassicClass;

                // On older systems the hidden classic WebSettings class is reached by reflection,
                // built through a constructor made accessible and given a null WebView argument.
                webSettingsClassicClass = Class.forName("android.webkit.WebSettingsClassic");

                Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
                constructor = webSettingsClassicClass.getDeclaredConstructor(Context.class, webViewClassicClass);
                constructor.setAccessible(true);
                Method method = webSettingsClassicClass.getMethod("getUserAgentString");
                return (String) method.invoke(constructor.newInstance(context, null));
            } catch (Exception e) {
                SKLogger.log(SKLogger.LogType.ERROR, "Failed to get UserAgent. Try to get it from WebView now.", e);
                // If reflection fails, a real WebView is created only so its settings can report
                // the user agent string.
                WebView webview = new WebView(context);
                return webview.getSettings().getUserAgentString();
            }
        }
    }
}
