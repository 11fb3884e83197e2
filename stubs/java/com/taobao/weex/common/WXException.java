package com.taobao.weex.common;

/** Stand-in for the uni-app runtime's WXException. */
public class WXException extends Exception {
}
