// Stand-in for the Tapjoy SDK (com.tapjoy): a request error.
package com.tapjoy;

public class TJError {
    /**
     * The SDK's TJError also has a code field.
     */
    public String message;
}
