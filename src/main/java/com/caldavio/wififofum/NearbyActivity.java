/*
 * Declares an empty class with no fields or methods.
 */
package com.caldavio.wififofum;

public class NearbyActivity {
}
