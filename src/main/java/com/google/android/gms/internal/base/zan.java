/*
 * Keeps a fixed default in a and a replaceable volatile reference b, which zact returns.
 */
package com.google.android.gms.internal.base;

import b.f.a.c.g.d.f_2;

public final class zan
{
  public static final zal a = new f_2(null);
  public static volatile zal b = a;
  
  public static zal zact()
  {
    return b;
  }
}
