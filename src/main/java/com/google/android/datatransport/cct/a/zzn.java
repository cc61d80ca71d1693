/*
 * Immutable value holding one zzt.zzc and one zzt.zzb, made through the nested builder, which
 * hands whatever it holds, nulls included, to the private constructor. Equality and hashing check
 * for null and cover both values.
 */
package com.google.android.datatransport.cct.a;

final class zzn extends zzt {
  /**
   * Mind the naming: zzc() returns field zza and zzb() returns field zzb.
   */
  private final zzt.zzb zzb;
  private final zzt.zzc zza;

  private zzn(
      zzt.zzc networkType,
      zzt.zzb mobileSubtype) {
    this.zza = networkType;
    this.zzb = mobileSubtype;
  }

  @Override
  public zzt.zzb zzb() {
    return zzb;
  }

  @Override
  public zzt.zzc zzc() {
    return zza;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof zzt) {
      zzn that = (zzn) o;
      return (this.zza == null
              ? that.zza == null
              : this.zza.equals(that.zza))
          && (this.zzb == null
              ? that.zzb == null
              : this.zzb.equals(that.zzb));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (zza == null) ? 0 : zza.hashCode();
    h *= 1000003;
    // Each value is mixed in by multiplying by 1000003 and then XORing its hash, with null
    // counting as 0.
    h ^= (zzb == null) ? 0 : zzb.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "NetworkConnectionInfo{"
        + "networkType=" + zza
        + ", "
        + "mobileSubtype=" + zzb
        + "}";
  }

  /** Builder for {@link zzn}. */
  static final class zza extends zzt.zza {
    private zzt.zzb zzb;
    private zzt.zzc zza;

    @Override
    public zzt zza() {
      // Build does no checks, so a setter that was never called leaves its field null.
      return new zzn(zza, zzb);
    }

    @Override
    public zzt.zza zza(zzt.zzb mobileSubtype) {
      this.zzb = mobileSubtype;
      return this;
    }

    @Override
    public zzt.zza zza(zzt.zzc networkType) {
      this.zza = networkType;
      return this;
    }
  }
}
