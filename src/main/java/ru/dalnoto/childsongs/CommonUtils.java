/*
 * Shared optional connection proxy and status codes for HTTP result messages.
 */
package ru.dalnoto.childsongs;

import java.net.Proxy;

public class CommonUtils {
    public static Proxy appProxy = null;
    public static int HTTP_DATA_READY = 1;
    public static int HTTP_DATA_ERROR = 2;

}
