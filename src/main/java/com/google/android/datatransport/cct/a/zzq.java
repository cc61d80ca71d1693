package com.google.android.datatransport.cct.a;

public abstract class zzq {

  public abstract Integer zza();

  public abstract long zzb();

  public abstract long zzc();

  public abstract zzt zzd();

  public abstract byte[] zze();

  public abstract String zzf();

  public abstract long zzg();

  /**
   * Builds an instance of {@link zzq}.
   */
  public abstract static class zza {

    public abstract zza zza(long value);

    public abstract zza zza(zzt connectionInfo);

    public abstract zza zza(Integer value);

    /**
     * The payload setters are package-private, so outside callers choose a string or byte payload
     * only through the static factories below.
     */
    abstract zza zza(String payload);

    abstract zza zza(byte[] payload);

    public abstract zzq zza();

    public abstract zza zzb(long value);

    public abstract zza zzc(long value);
  }

  /** Starts a builder holding the given string payload. */
  public static zza zza(String payload) {
    // Returns a builder with only the payload set. Other fields still have to be set before zza()
    // builds.
    return new zzi.zza().zza(payload);
  }

  /** Starts a builder holding the given byte payload. */
  public static zza zza(final byte[] payload) {
    return new zzi.zza().zza(payload);
  }

}
