package com.google.android.datatransport.cct.a;

/**
 * Android client info carried by {@link zzp}. Nothing reads a member of it here.
 */
public abstract class zza {
}
