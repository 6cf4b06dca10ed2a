/*
 * Holds two constants: zasg, equal to 2, and array a, holding 1 and 2.
 */
package com.google.android.gms.internal.base;

public final class zao
{
  public static final int zasg = 2;
  public static final int[] a = { 1, 2 };
}
