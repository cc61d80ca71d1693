/*
 * Robolectric tests of the value types: how zzs reads the wait time from JSON and what it does
 * with bad input, and the builders of zzt, zzp and zzq, checking that each getter returns what was
 * set and that fields left unset come back null.
 */
package com.google.android.datatransport.cct.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** zzs reads with android.util.JsonReader, so these run on Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ValueTypesTest {

    /**
     * Every case goes through here, handing zzs.zza a reader over a JSON object literal.
     */
    private static zzs read(String json) throws IOException {
        return zzs.zza(new StringReader(json));
    }

    @Test
    public void waitTimeIsReadAsNumberOrString() throws IOException {
        // The wait time can be a number or a numeric string, and other keys, nested objects and
        // arrays included, are skipped before it.
        assertEquals(5000, read("{\"nextRequestWaitMillis\": 5000}").zza());
        assertEquals(7000, read("{\"other\": {\"a\": [1, 2]}, \"nextRequestWaitMillis\": \"7000\"}").zza());
        // Equality and hash depend only on the parsed value, not on how it was written in the
        // JSON.
        assertEquals(read("{\"nextRequestWaitMillis\": 5000}"), read("{\"nextRequestWaitMillis\": \"5000\"}"));
        assertEquals(read("{\"nextRequestWaitMillis\": 5000}").hashCode(), read("{\"nextRequestWaitMillis\": \"5000\"}").hashCode());
        assertNotEquals(read("{\"nextRequestWaitMillis\": 5000}"), read("{\"nextRequestWaitMillis\": 5001}"));
    }

    @Test
    public void waitTimeErrors() {
        // A missing wait time fails with IOException, and a string that is not a number fails with
        // NumberFormatException.
        assertThrows(IOException.class, () -> read("{\"other\": 1}"));
        assertThrows(NumberFormatException.class, () -> read("{\"nextRequestWaitMillis\": \"soon\"}"));
    }

    @Test
    public void networkConnectionInfoHoldsWhatWasSet() {
        zzt info = zzt.zza().zza(zzt.zzc.MOBILE).zza(zzt.zzb.LTE).zza();
        assertEquals(zzt.zzc.MOBILE, info.zzc());
        assertEquals(zzt.zzb.LTE, info.zzb());
        // The order of the setter calls doesn't affect equality or the hash.
        assertEquals(info, zzt.zza().zza(zzt.zzb.LTE).zza(zzt.zzc.MOBILE).zza());
        assertEquals(info.hashCode(), zzt.zza().zza(zzt.zzb.LTE).zza(zzt.zzc.MOBILE).zza().hashCode());
        assertNotEquals(info, zzt.zza().zza(zzt.zzc.WIFI).zza(zzt.zzb.LTE).zza());

        // A mobile subtype that was never set reads back as null.
        zzt unset = zzt.zza().zza(zzt.zzc.WIFI).zza();
        assertEquals(zzt.zzc.WIFI, unset.zzc());
        assertNull(unset.zzb());
    }

    @Test
    public void clientInfoHoldsWhatWasSet() {
        // zza is abstract and has no members, so an empty anonymous subclass is enough, and
        // assertSame shows the built value keeps this very object.
        zza android = new zza() {
        };
        zzp client = zzp.zza().zza(zzp.zzb.ANDROID_FIREBASE).zza(android).zza();
        assertEquals(zzp.zzb.ANDROID_FIREBASE, client.zzc());
        assertSame(android, client.zzb());
    }

    @Test
    public void logEventBuildsOnceTheThreeLongsAreSet() {
        zzt network = zzt.zza().zza(zzt.zzc.WIFI).zza();
        // zzq.zza(String) starts a builder with a String payload, so the byte payload stays null,
        // and zzq.zza(byte[]) below does the reverse.
        zzq event = zzq.zza("payload").zza(1L).zzb(2L).zzc(3L).zza(network).zza(Integer.valueOf(4)).zza();
        assertEquals(1L, event.zzb());
        assertEquals(2L, event.zzc());
        assertEquals(3L, event.zzg());
        assertSame(network, event.zzd());
        assertEquals(Integer.valueOf(4), event.zza());
        assertEquals("payload", event.zzf());
        assertNull(event.zze());

        zzq bytes = zzq.zza(new byte[] {1, 2}).zza(1L).zzb(2L).zzc(3L).zza();
        assertArrayEquals(new byte[] {1, 2}, bytes.zze());
        assertNull(bytes.zzf());
        assertNull(bytes.zzd());

        // Only zza(1L) is set, so the message names the other two setters.
        IllegalStateException missing = assertThrows(IllegalStateException.class, () -> zzq.zza("payload").zza(1L).zza());
        assertTrue(missing.getMessage().contains("zzb(long)"));
        assertTrue(missing.getMessage().contains("zzc(long)"));
    }
}
