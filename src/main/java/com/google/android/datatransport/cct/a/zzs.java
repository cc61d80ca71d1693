package com.google.android.datatransport.cct.a;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;

public abstract class zzs {

  /**
   * Represents the wait time before the next request, in milliseconds
   */
  public abstract long zza();

  /**
   * Parses a JSON object holding a nextRequestWaitMillis field.
   * @param reader source of the JSON text
   * @return the parsed response
   * @throws IOException if reading fails or the field is missing
   */
  public static zzs zza(Reader reader) throws IOException {
    JsonReader jreader = new JsonReader(reader);
    long waitTime;
    try {
      jreader.beginObject();
      while (jreader.hasNext()) {
        String name = jreader.nextName();
        if (name.equals("nextRequestWaitMillis")) {
          // The field may arrive as a JSON string or as a number. A string that isn't a valid long
          // throws NumberFormatException.
          if (jreader.peek() == JsonToken.STRING) {
            waitTime = Long.parseLong(jreader.nextString());
            // Returns at the first matching field. Any fields after it are not read.
            return new zzl(waitTime);
          } else {
            waitTime = jreader.nextLong();
            return new zzl(waitTime);
          }
        } else {
          jreader.skipValue();
        }
      }
      // Reached only when the object ends without the field.
      throw new IOException("Response is missing nextRequestWaitMillis field.");
    }
    finally {
      // Runs on every path and also closes the underlying Reader.
      jreader.close();
    }
  }
}
