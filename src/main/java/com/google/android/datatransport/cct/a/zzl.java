/*
 * Immutable value holding one wait time in milliseconds; equals accepts any zzs whose zza()
 * matches, and hashing uses only that number.
 */
package com.google.android.datatransport.cct.a;

final class zzl extends zzs {
  private final long zza;

  zzl(long nextRequestWaitMillis) {
    this.zza = nextRequestWaitMillis;
  }

  @Override
  public long zza() {
    return zza;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof zzs) {
      zzs that = (zzs) o;
      return (this.zza == that.zza());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // The compound assignment keeps only the low 32 bits after the upper half is folded in.
    h ^= (zza >>> 32) ^ zza;
    return h;
  }

  @Override
  public String toString() {
    return "LogResponse{"
        + "nextRequestWaitMillis=" + zza
        + "}";
  }

}
