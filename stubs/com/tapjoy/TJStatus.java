// Stand-in for the Tapjoy SDK (com.tapjoy): a yes/no privacy status.
package com.tapjoy;

public enum TJStatus {
    /**
     * The SDK also defines UNKNOWN.
     */
    FALSE, TRUE
}
