/*
 * Declares an empty public class with no fields or methods.
 */
package com.android.xf;

public class DL_CPU_CardApply {
}
