/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package com.solrodex.sgp.billing;

public abstract class SgpBillingBase {
}
