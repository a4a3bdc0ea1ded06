// Stand-in for the Facebook SDK (com.facebook): its error type.
package com.facebook;

/**
 * Only a no-argument constructor exists here, unlike the SDK's.
 */
public class FacebookException extends RuntimeException {
}
