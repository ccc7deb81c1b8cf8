package com.obrilin.android.vff;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;

/**
 * Moves entries between archives without inflating and deflating them again.
 */
public class VffCopier {
  /**
   * Copy a file from one VFF to another as efficiently as possible.
   * 
   * @param fromVff
   *          source vff file
   * @param toVff
   *          destination vff file
   * @param hashFile
   *          where to store hashes of each file
   * @param fileInfo
   *          info for files being copied
   * @throws IOException
   *           on file or sqlite errors
   */
  public static void copy(File fromVff, ObrilinFileFormat toVff, Writer hashFile, FileInfo fileInfo) throws IOException {
    RandomAccessFile in = null;
    try {
      in = new RandomAccessFile(fromVff, "r");
      byte[] srcBuffer = new byte[(int) fileInfo.getCompressedLength()]; // TODO: Suboptimal
      in.seek(fileInfo.getOffset());
      in.readFully(srcBuffer, 0, (int) fileInfo.getCompressedLength());
      // The bytes are already deflated, so they are appended unchanged; the uncompressed length
      // travels with them so expansion knows how much to inflate.
      toVff.addByteArrayToVffUncompressed(srcBuffer, fileInfo.getFile(), fileInfo.getArchiveFile(), fileInfo.getUnCompressedLength(), hashFile);
    }
    finally {
      if (in != null) {
        in.close();
      }
    }
  }
}
