/*
 * Value object for a logged event: three required longs, an optional Integer, optional connection
 * info, and a payload given either as bytes or as a String. The nested builder only stores what
 * each setter gets; its zza() checks the three longs and then calls the private constructor, and
 * the getters hand the fields back as stored.
 */
package com.google.android.datatransport.cct.a;

final class zzi extends zzq {
  private final Integer zza;
  private final long zzb;
  private final long zzc;
  private final zzt zzd;
  private final byte[] zze;
  private final String zzf;
  private final long zzg;

  private zzi(
      Integer zza,
      long zzb,
      long zzc,
      zzt zzd,
      byte[] zze,
      String zzf,
      long zzg) {
    this.zza = zza;
    this.zzb = zzb;
    this.zzc = zzc;
    this.zzd = zzd;
    this.zze = zze;
    this.zzf = zzf;
    this.zzg = zzg;
  }

  @Override
  public Integer zza() {
    return zza;
  }

  @Override
  public long zzb() {
    return zzb;
  }

  @Override
  public long zzc() {
    return zzc;
  }

  @Override
  public zzt zzd() {
    return zzd;
  }

  @Override
  public byte[] zze() {
    return zze;
  }

  @Override
  public String zzf() {
    return zzf;
  }

  @Override
  public long zzg() {
    return zzg;
  }

  /** Builder for {@link zzi}. */
  static final class zza extends zzq.zza {
    private Integer zza;
    /**
     * Boxed so that null can mark a long that was never set; zza() reads these three to build its
     * error message.
     */
    private Long zzb;
    private Long zzc;
    private zzt zzd;
    private byte[] zze;
    private String zzf;
    private Long zzg;

    /**
     * The three longs are required. The Integer, the zzt and the payload not chosen stay null.
     */
    @Override
    public zzq zza() {
      // Each missing long adds the name of the setter that fills it, which differs from the field
      // name: field zzb comes from zza(long), zzc from zzb(long), zzg from zzc(long). With only
      // zza(1L) called, the message is "Missing required properties: zzb(long) zzc(long)".
      String missing = "";
      if (this.zzb == null) {
        missing += " zza(long)";
      }
      if (this.zzc == null) {
        missing += " zzb(long)";
      }
      if (this.zzg == null) {
        missing += " zzc(long)";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The three Longs are unboxed into the long parameters here, and the checks above have made
      // sure none is null.
      return new zzi(zza, zzb, zzc, zzd, zze, zzf, zzg);
    }

    @Override
    public zzq.zza zza(long value) {
      this.zzb = value;
      return this;
    }

    @Override
    public zzq.zza zza(zzt connectionInfo) {
      this.zzd = connectionInfo;
      return this;
    }

    @Override
    public zzq.zza zza(Integer value) {
      this.zza = value;
      return this;
    }

    @Override
    zzq.zza zza(String payload) {
      this.zzf = payload;
      return this;
    }

    @Override
    zzq.zza zza(byte[] payload) {
      this.zze = payload;
      return this;
    }

    @Override
    public zzq.zza zzb(long value) {
      this.zzc = value;
      return this;
    }

    @Override
    public zzq.zza zzc(long value) {
      this.zzg = value;
      return this;
    }
  }
}
