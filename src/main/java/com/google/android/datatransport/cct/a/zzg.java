/*
 * Value object that returns a client type and an Android client info as a zzp; a nested builder
 * fills the two fields through overloaded setters.
 */
package com.google.android.datatransport.cct.a;

final class zzg extends zzp {
  private final zzp.zzb zza;
  private final com.google.android.datatransport.cct.a.zza zzb;

  private zzg(
      zzp.zzb clientType,
      com.google.android.datatransport.cct.a.zza androidClientInfo) {
    this.zza = clientType;
    this.zzb = androidClientInfo;
  }

  @Override
  public zzp.zzb zzc() {
    return zza;
  }

  @Override
  public com.google.android.datatransport.cct.a.zza zzb() {
    return zzb;
  }

  /** Builder for {@link zzg}. */
  static final class zza extends zzp.zza {
    private zzp.zzb zza;
    private com.google.android.datatransport.cct.a.zza zzb;

    @Override
    public zzp zza() {
      // Neither field is required, so a setter never called leaves null here; the info object is
      // kept by reference, not copied.
      return new zzg(zza, zzb);
    }

    @Override
    public zzp.zza zza(zzp.zzb clientType) {
      this.zza = clientType;
      return this;
    }

    @Override
    public zzp.zza zza(com.google.android.datatransport.cct.a.zza androidClientInfo) {
      this.zzb = androidClientInfo;
      return this;
    }
  }
}
