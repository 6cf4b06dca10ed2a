/*
 * Keeps a fixed default in a and a replaceable volatile reference b, which zza returns.
 */
package com.google.android.gms.internal.cloudmessaging;

import b.f.a.c.g.e.a_2;

public final class zza
{
  public static final zzb a = new a_2(null);
  public static volatile zzb b = a;
  
  public static zzb zza()
  {
    return b;
  }
}
