package com.facebook;

/** Plain stand-in for the Facebook SDK 3 request methods. */
public enum HttpMethod {
    GET, POST, DELETE
}
