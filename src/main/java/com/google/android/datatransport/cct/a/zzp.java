/*
 * Abstract value with a client-type enum and a zza value, filled in through the nested abstract
 * builder; the static zza() returns a new zzg.zza builder.
 */
package com.google.android.datatransport.cct.a;

public abstract class zzp {

  public abstract zzb zzc();

  public abstract com.google.android.datatransport.cct.a.zza zzb();

  /**
   * Builds an instance of {@link zzp}.
   */
  public abstract static class zza {

    public abstract zza zza(zzb clientType);

    public abstract zza zza(com.google.android.datatransport.cct.a.zza androidClientInfo);

    public abstract zzp zza();
  }

  /** Builder for {@link zzp}. **/
  public static zza zza() {
    return new zzg.zza();
  }

  public enum zzb {
    UNKNOWN(0),
    ANDROID_FIREBASE(23);

    zzb(int value) {
    }
  }

}
