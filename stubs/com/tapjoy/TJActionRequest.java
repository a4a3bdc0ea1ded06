// Stand-in for the Tapjoy SDK (com.tapjoy): a purchase/reward request from content.
package com.tapjoy;

/**
 * The SDK's interface declares methods, while this one has none.
 */
public interface TJActionRequest {
}
