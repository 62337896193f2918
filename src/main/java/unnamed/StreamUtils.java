/*
 * Stream helpers: readString buffers a whole stream into memory, and closeQuietly closes a stream
 * and only prints an IOException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils{

  private StreamUtils(){}

  /**
   * Reads the whole stream as UTF-8.
   */
  public static String readString(InputStream stream) throws IOException{
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    // Reads in 4096-byte chunks until read returns -1; the stream is left open for the caller.
    while((count = stream.read(buffer))!=-1)
      out.write(buffer, 0, count);
    return out.toString("UTF-8");
  }

  public static void closeQuietly(Closeable closeable){
    try{
      closeable.close();
    } catch(IOException e){
      e.printStackTrace();
    }
  }
}
