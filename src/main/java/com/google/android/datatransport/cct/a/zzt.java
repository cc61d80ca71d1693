package com.google.android.datatransport.cct.a;

/**
 * Either value may be null when it was never set on the builder; the test reads back a null
 * subtype.
 */
public abstract class zzt {

  public abstract zzb zzb();

  public abstract zzc zzc();

  /**
   * Builds an instance of {@link zzt}.
   */
  public abstract static class zza {

    public abstract zza zza(zzb mobileSubtype);

    public abstract zza zza(zzc networkType);

    public abstract zzt zza();
  }

  /** Builder for {@link zzt}. **/
  public static zza zza() {
    // Each call returns a new, empty builder.
    return new zzn.zza();
  }

  /** Mobile subtype, as TelephonyManager's NETWORK_TYPE_* values. */
  public enum zzb {
    UNKNOWN_MOBILE_SUBTYPE(0),
    GPRS(1),
    EDGE(2),
    UMTS(3),
    HSPA(10),
    LTE(13),
    NR(20);

    zzb(int value) {
    }
  }

  /** Network type, as ConnectivityManager's TYPE_* values. */
  public enum zzc {
    NONE(-1),
    MOBILE(0),
    WIFI(1),
    BLUETOOTH(7),
    ETHERNET(9);

    zzc(int value) {
    }
  }

}
