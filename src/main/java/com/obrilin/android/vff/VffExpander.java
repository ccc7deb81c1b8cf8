package com.obrilin.android.vff;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

/**
 * A utility class for expanding a VFF file.
 * 
 */
public class VffExpander {
  /**
   * Reuses an existing vffindex.sqlite in outputDir as it is, without reading the archive or
   * checking its CRC. Extracts only when this call creates the file, and deletes it again if the
   * extraction fails; returns null if createNewFile reports it could not.
   */
  private static File openVffSqlite(RandomAccessFile vff, File outputDir) throws IOException {
    File vffSqlite = new File(outputDir, "vffindex.sqlite");
    if (!vffSqlite.exists()) {
      if (vffSqlite.createNewFile()) {
        try {
          vffSqlite = extractVffSqlite(vff, vffSqlite);
        } catch (IOException e) {
          vffSqlite.delete();
          throw e;
        }
      } else {
        vffSqlite = null;
      }
    }
    return vffSqlite;
  }

  /**
   * Extract the index file to the given file if it doesn't already exist.
   *
   * @param vff
   *          source file
   * @param sqlite
   *          file to extract the index to
   * @return the index file, or null if it could not be created
   * @throws IOException
   *           on crc or sqlite errors
   */
  private static File openTempVffSqlite(RandomAccessFile vff, File sqlite) throws IOException {
    // Same rule as the outputDir variant, but the caller chooses the index path.
    File vffSqlite = sqlite;
    if (!vffSqlite.exists()) {
      if (vffSqlite.createNewFile()) {
        try {
          vffSqlite = extractVffSqlite(vff, vffSqlite);
        } catch (IOException e) {
          vffSqlite.delete();
          throw e;
        }
      } else {
        vffSqlite = null;
      }
    }
    return vffSqlite;
  }

  /**
   * Find vffindex.sqlite in the given directory.
   * 
   * @param outputDir
   *          directory containing vffindex.sqlite
   * @return the index file
   * @throws IOException
   *           if it isn't present
   */
  private static File openVffSqlite(File outputDir) throws IOException {
    File vffSqlite = new File(outputDir, "vffindex.sqlite");
    if (!vffSqlite.exists()) {
      throw new FileNotFoundException("No index in " + outputDir);
    }
    return vffSqlite;
  }

  /**
   * Check the archive, seek to the index sqlite, then extract it to a file.
   * 
   * @param vffRaf
   *          the source file, read
   * @param vffSqlite
   *          the target file, write
   * @return the extracted index sqlite file
   * @throws IOException
   *           if the archive crc or version is wrong, or if the data wasn't fully read
   */
  public static File extractVffSqlite(RandomAccessFile vffRaf, File vffSqlite) throws IOException {
    // check crc
    byte[] archiveCrc32 = new byte[4];
    // The first 4 bytes are the stored CRC. After this read the position is VERSION_OFFSET, so the
    // CRC below covers byte 4 to EOF, the same range close() checksums.
    vffRaf.read(archiveCrc32);
    // A FileInputStream on the descriptor shares the position with vffRaf and reads it to EOF,
    // hence the seek that follows.
    byte[] computedCrc32 = ObrilinFileFormat.computeCrc32(new FileInputStream(vffRaf.getFD()));
    if (!Arrays.equals(archiveCrc32, computedCrc32)) {
      vffRaf.close();
      throw new IOException("Archive verification failed");
    }

    // check version
    vffRaf.seek(ObrilinFileFormat.VERSION_OFFSET);
    // Only version 0 is accepted.
    byte version = vffRaf.readByte();
    if (version != 0) {
      vffRaf.close();
      throw new IOException("Unsupported file version: " + version);
    }

    // retrieve file offsets, which follow the version byte
    byte[] sqliteInfo = new byte[16];
    // Two 8-byte big-endian longs: the trailer offset, then the index size before compression.
    vffRaf.read(sqliteInfo);
    long sqliteOffset = 0;
    long sqliteLength = 0;
    int ptr = 0;

    // Masking with 0xFF stops sign extension; without it byte 0x80 would OR in 0xFFFFFFFFFFFFFF80.
    // Bytes 00 00 00 00 00 00 01 02 give 258.
    for (int i = 7; i >= 0; i--) {
      sqliteOffset |= (((long) sqliteInfo[ptr++] & 0xFFL) << (8 * i));
    }
    for (int i = 7; i >= 0; i--) {
      sqliteLength |= (((long) sqliteInfo[ptr++] & 0xFFL) << (8 * i));
    }

    // Seek before wrapping the descriptor, since the stream starts reading from the shared
    // position.
    vffRaf.seek(sqliteOffset);
    BufferedInputStream in = new BufferedInputStream(new FileInputStream(vffRaf.getFD()));
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(vffSqlite));
    InflaterInputStream iis = new InflaterInputStream(in);
    try {
      // The count is of inflated bytes, matching the uncompressed size close() stores; a stream that
      // ends early throws.
      copyBytesFromStream(iis, out, sqliteLength);
    } finally {
      // in and iis stay open: closing a FileInputStream built on vffRaf's descriptor would close
      // vffRaf, which callers go on using.
      out.close();
    }
    return vffSqlite;
  }

  /**
   * Convenience routine to expand files from the current archive file using the vff_index table. If no files
   * is null or an empty array is passed the entire archive is extracted.
   *
   * @param outputDir the output directory
   * @param vffIndex sqlite file to expand
   * @param files The files to expand
   *
   * @throws IOException if an error occurred while getting the archive sqlite or extracting the files
   */
  public static void expandWithVffIndex(File outputDir, File vffIndex, String[] files) throws IOException {
    // Null or empty means every entry in the index.
    if (files == null || files.length == 0) {
      expandWithSqlWithVffIndex(outputDir, vffIndex, SQL_EXPAND_ALL, null);
    } else {
      // One query per name; a name missing from the index matches no row and is skipped with no
      // error.
      for (String file : files) expandWithSqlWithVffIndex(outputDir, vffIndex, SQL_EXPAND_SINGLE,
          new String[] {file});
    }
  }

  /**
   * Expands the given file(s) from the VFF file returned by the passed SQL statement.
   * @param outputDir
   * @param vffIndex
   * @param sql
   * @param params
   * @throws IOException
   */
  private static void expandWithSqlWithVffIndex(File outputDir, File vffIndex, String sql, String[] params) throws IOException {
    try {
      // NO_LOCALIZED_COLLATORS lets Android open an index that carries no Android locale metadata.
      SQLiteDatabase sqliteDb = SQLiteDatabase.openDatabase(vffIndex.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      Cursor rs = sqliteDb.rawQuery(sql, params);
      try {
        expandResultSet(rs, outputDir);
      } finally {
        rs.close();
        sqliteDb.close();
      }
    } catch (SQLException e) {
      throw new IOException("Failed to open sqlite database " + vffIndex, e);
    }
  }


  /**
   * Convenience routine to expand files from the current archive file using the vff_index table
   * If no files is null or an empty array is passed the entire archive is extracted.
   *
   * @param outputDir the output directory
   * @param files The files to expand
   *
   * @throws IOException if an error occurred while extracting the files.
   */
  public static void expand(File outputDir, String[] files) throws IOException
  {  
    if (files == null || files.length == 0){
      expandWithSql(outputDir, SQL_EXPAND_ALL, null);
    }else{
      for (String file : files)
        expandWithSql(outputDir, SQL_EXPAND_SINGLE, new String[]{file});
    }
  }

  /**
   * Column order is relied on by position in expandResultSet: 0 name, 1 archive, 2 offset, 4
   * uncompressed length. Column 3 is never read.
   */
  static final String SQL_EXPAND_SINGLE =
      "SELECT vff_filename, vff_archive_file, vff_offset, vff_compressed_length, vff_uncompressed_length" +
          " from vff_index where vff_filename = ?";
  static final String SQL_EXPAND_ALL =
      "SELECT vff_filename, vff_archive_file, vff_offset, vff_compressed_length, vff_uncompressed_length" +
          " from vff_index";

  /**
   * Expands the given file(s) from the VFF file returned by the passed SQL statement.
   * @param outputDir
   * @param sql
   * @param params
   * @throws IOException
   */
  public static void expandWithSql(File outputDir, String sql, String[] params) throws IOException{
    // Uses an index already present in outputDir; nothing is extracted here.
    File tempSqlite = openVffSqlite(outputDir);
    try {
      SQLiteDatabase sqliteDb = SQLiteDatabase.openDatabase(tempSqlite.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      Cursor rs = sqliteDb.rawQuery(sql, params);
      try {
        expandResultSet(rs, outputDir);
      } finally {
        rs.close();
        sqliteDb.close();
      }
    } catch (SQLException e) {
      throw new IOException("Failed to open sqlite database " + tempSqlite, e);
    }
  }

  /**
   * Expands the files from the passed result set, reading the archive file name from the second column.
   *
   * @param rs of results
   * @param outputDir where to put the result
   * @throws SQLException
   * @throws IOException
   */
  private static void expandResultSet(Cursor rs, File outputDir) throws SQLException, IOException {
    // Each row names its own archive, opened from outputDir for that row.
    while (rs.moveToNext()) {
      String file = rs.getString(0);
      String archive = rs.getString(1);
      long offset = rs.getLong(2);
      long uncompressedLength = rs.getLong(4);
      // Both the archive and target names go through resolveInDir, so index entries cannot address
      // paths outside outputDir.
      RandomAccessFile raf = new RandomAccessFile(resolveInDir(outputDir, archive), "r");
      try {
        VffExpander.expandFile(raf, resolveInDir(outputDir, file), offset, uncompressedLength);
      } finally {
        raf.close();
      }
    }
  }

  /**
   * Resolves an index entry name against the output directory, requiring the result to lie within it.
   *
   * @param outputDir the output directory
   * @param name the entry name from the index
   * @return the file for the entry
   * @throws IOException if the entry resolves outside the output directory
   */
  private static File resolveInDir(File outputDir, String name) throws IOException {
    // Canonical paths resolve ".." and symbolic links before the prefix check. Appending the
    // separator stops "/out" from accepting "/outside/x". A name resolving to outputDir itself
    // lacks the trailing separator and is rejected.
    File target = new File(outputDir, name);
    String basePath = new File(outputDir, "").getCanonicalPath();
    // A root directory already ends with the separator, so none is added.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!target.getCanonicalPath().startsWith(prefix)) {
      throw new IOException("Entry outside output directory: " + name);
    }
    return target;
  }


  /**
   * Convenience routine to expand files from the current archive file using the vff_index table
   * If no files is null or an empty array is passed the entire archive is extracted.
   *
   * @param vffFile the file to read
   * @param outputDir the output directory to write to
   * @param files The files to expand
   *
   * @throws IOException if an error occurred while extracting the files.
   */
  public static void expand(File vffFile, File outputDir, String[] files) throws IOException
  {
    if (files == null || files.length == 0){
      expandWithSql(vffFile, outputDir, SQL_EXPAND_ALL, null);
    }else{
      for (String file : files)
        expandWithSql(vffFile, outputDir, SQL_EXPAND_SINGLE, new String[]{file});
    }
  }

  /**
   * Expands the given file(s) from the VFF file returned by the passed SQL statement.
   * @param vffFile
   * @param outputDir
   * @param sql
   * @param params
   * @throws IOException
   */
  public static void expandWithSql(File vffFile, File outputDir, String sql, String[] params) throws IOException{
    RandomAccessFile raf = new RandomAccessFile(vffFile, "r");
    try {
      File tempSqlite = openVffSqlite(raf, outputDir);
      try {
        SQLiteDatabase sqliteDb = SQLiteDatabase.openDatabase(tempSqlite.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Cursor rs = sqliteDb.rawQuery(sql, params);
        try {
          expandResultSet(rs, raf, outputDir);
        } finally {
          rs.close();
          sqliteDb.close();
        }
      } catch (SQLException e) {
        throw new IOException("Failed to open sqlite database " + tempSqlite, e);
      }
    } finally {
      raf.close();
    }
  }

  /**
   * Expands the files from the passed result set.
   *
   * @param rs of results
   * @param vffRaf the file to read from
   * @param outputDir where to put the result
   * @throws SQLException
   * @throws IOException
   */
  private static void expandResultSet(Cursor rs, RandomAccessFile vffRaf, File outputDir) throws SQLException, IOException {
    // Every row is read from the one archive vffRaf; the archive column is ignored here.
    while (rs.moveToNext()) {
      String file = rs.getString(0);
      long offset = rs.getLong(2);
      long uncompressedLength = rs.getLong(4);
      VffExpander.expandFile(vffRaf, resolveInDir(outputDir, file), offset, uncompressedLength);
    }
  }


  /**
   * Expands the files selected by the given SQL statement from a VFF file.
   * 
   * @param vffFile
   *              the VFF file to expand from
   * @param tempSqliteFile
   *              temp sqlite file to store the existing vffindex.sqlite in
   * @param vffTempDir
   *              the extraction directory
   * @param sql
   *              the sql statement selecting the files
   * @throws IOException
   *              if sqlite fails or a file can't be read or written
   */
  public static void deltaExpandWithSql(File vffFile, File tempSqliteFile, File vffTempDir, String sql, String[] params) throws IOException, SQLException {          
    RandomAccessFile raf = new RandomAccessFile(vffFile, "r");
    try {
      // An existing tempSqliteFile is reused without re-extracting it.
      File tempSqlite = openTempVffSqlite(raf, tempSqliteFile);

      SQLiteDatabase sqliteDb = SQLiteDatabase.openDatabase(tempSqlite.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      Cursor rs = sqliteDb.rawQuery(sql,params);
      try {
          expandResultSet(rs, raf, vffTempDir);
      } finally {
          rs.close();
          sqliteDb.close();
      }
    } finally {
      raf.close();
    }
  }

  public static void deltaExpandSingleFileWithSql(File vffFile, File tempSqliteFile, File outputFile, String sql, String[] params) throws IOException {
    RandomAccessFile raf = new RandomAccessFile(vffFile, "r");
    try {
      File tempSqlite = openTempVffSqlite(raf, tempSqliteFile);

      SQLiteDatabase sqliteDb = SQLiteDatabase.openDatabase(tempSqlite.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      Cursor rs = sqliteDb.rawQuery(sql,params);

      try {
        expandSingleFileFromResultSet(rs, raf, outputFile);
      } finally {
        rs.close();
        sqliteDb.close();
      }
    } finally {
      raf.close();
    }
  }

  private static void expandSingleFileFromResultSet(Cursor rs, RandomAccessFile raf, File outputFile) throws IOException {
    // Only the first row is expanded; with no rows outputFile is not created.
    if (rs.moveToNext()) {
      long offset = rs.getLong(2);
      long uncompressedLength = rs.getLong(4);
      VffExpander.expandFile(raf, outputFile, offset, uncompressedLength);
    }
  }

  /**
   * The limit counts bytes read from iis; callers pass inflated lengths, not stored sizes.
   */
  static private void copyBytesFromStream(InputStream iis, OutputStream out, long uncompressedLength) throws IOException {
    int count;
    byte[] buf = new byte[64 * 1024];
    long still = uncompressedLength;

    while (still > 0) {
      // Each read is capped at the buffer size, so the int cast cannot overflow. With still =
      // 100000, reads ask for 65536 and then 34464 bytes.
      count = iis.read(buf, 0, (int) Math.min(still, buf.length));
      // Any data beyond the requested count is never read.
      if (count < 0) throw new IOException("Short stream (still need " + still + " bytes)");
      out.write(buf, 0, count);
      still -= count;
    }
  }

  static private void expandFile(RandomAccessFile vffRaf, File outputFile, long offset, long uncompressedLength) throws IOException {
    // Parent directories are created for entry names with subpaths.
    if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
      outputFile.getParentFile().mkdirs();
    }

    // The seek must come first; the FileInputStream reads from the descriptor's current position.
    vffRaf.seek(offset);
    // Each entry must be a zlib stream of the kind DeflaterOutputStream writes with a default
    // Deflater.
    InflaterInputStream iis = new InflaterInputStream(new BufferedInputStream(new FileInputStream(vffRaf.getFD())));
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
    try {
      copyBytesFromStream(iis, out, uncompressedLength);
    } catch (IOException e) {
      // A partial file would pass for an expanded one with callers that check that it exists.
      outputFile.delete();
      throw e;
    } finally {
      // iis is left open so vffRaf's shared descriptor stays usable for the next row.
      out.close();
    }
  }
}
