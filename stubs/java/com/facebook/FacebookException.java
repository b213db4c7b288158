// Stand-in for the Facebook SDK (sign-in): the error type handed to FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {
}
