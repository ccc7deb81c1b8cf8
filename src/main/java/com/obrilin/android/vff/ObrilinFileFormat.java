package com.obrilin.android.vff;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Write VFF archive files, and check the CRC of existing ones.
 * 
 * Each file is stored individually in the archive and a compressed SQLite database
 * at the end of the file contains the file index.
 * 
 * The log is the apache commons logger with the defined class name.
 * 
 * TO USE: Call the constructor with a new vff file. Call addByteArrayToVffUncompressed for each file.
 * Call close to generate the checksum and write the sqlite file to the end of the new VFF file.
 */
@SuppressLint("DefaultLocale")
public class ObrilinFileFormat {
  /**
   * CRC of whole file, for all bytes after it in the file (including the sqlite trailer).
   */
  public static final int CRC_OFFSET = 0;

  /**
   * Offset of VFF file format version number
   * 
   */
  public static final int VERSION_OFFSET = 4;

  /**
   * Start address (offset, length) of the sqlite file index file.
   */
  public static final int SQLITE_INFO_OFFSET = 5;

  /**
   * Logger
   */
  protected static final Log log = LogFactory.getLog(ObrilinFileFormat.class);

  /**
   * VFF version. Currently only "00"
   */
  private byte[] version = new byte[] { 0 };

  /**
   * This is the output VFF file
   */
  private File vffFile;

  /**
   * Stream for writing the VFF file data to disk
   */
  private OutputStream vffOutputStream;

  /**
   * Write the sqlite db in the working directory to make operations faster
   */
  private File vffTempSqliteFile;

  private Connection conn;
  Statement stmt;
  PreparedStatement insertFileStatement;
  PreparedStatement deleteFileStatement;
  Deflater deflater;

  /**
   * a set of lower-cased filenames already saved into the index
   */
  private Set<String> fileList = new HashSet<String>();

  /**
   * Gets the file objected used as output for the VFF. Useful for retrieving file
   * length etc when the file has been closed.
   */
  public File getVffFile() {
    return vffFile;
  }

  /**
   * Calculate a CRC32 checksum of the stream.
   * 
   * @param is
   *          source stream
   * @return 4 bytes big-endian
   * @throws IOException
   *           on read error
   */
  public static byte[] computeCrc32(InputStream is) throws IOException {
    // Checksums from the stream's current position to EOF; callers pick the start by positioning
    // the stream.
    CheckedInputStream cis = new CheckedInputStream(new BufferedInputStream(is), new CRC32());
    byte[] buf = new byte[64 * 1024];
    // The body is empty on purpose: reading alone drives the checksum.
    while (cis.read(buf) != -1) {
    }
    long cs = cis.getChecksum().getValue();
    // Big-endian: a checksum of 0x12345678 becomes bytes 12 34 56 78.
    return new byte[] { (byte) (cs >>> 24 & 0xFF), (byte) (cs >>> 16 & 0xFF), (byte) (cs >>> 8 & 0xFF), (byte) (cs & 0xFF) };
  }

  /**
   * Verify the archive's crc, or throw {@link IOException}.
   * 
   * @param archiveFile
   *          source file
   * @return RandomAccessFile reading archiveFile
   * @throws IOException
   *           on crc errors
   */
  public static RandomAccessFile checkCrc(File archiveFile) throws IOException {
    // On success the returned file is positioned at EOF, so callers must seek before reading, and
    // they own closing it.
    RandomAccessFile raf = new RandomAccessFile(archiveFile, "r");
    // check crc
    byte[] archiveCrc32 = new byte[4];
    raf.read(archiveCrc32);
    byte[] computedCrc32 = computeCrc32(new FileInputStream(raf.getFD()));
    if (!Arrays.equals(archiveCrc32, computedCrc32)) {
      raf.close();
      throw new IOException("Archive verification failed");
    }
    return raf;
  }

  /**
   * Completes and closes the VFF file, writes the index (sqlite) and calculates the CRC32.
   *
   * @throws IOException
   *           on file or sqlite errors
   */
  public void close() throws IOException {
    log.debug("Closing " + vffFile);
    try {
      // Ending the transaction commits every index row before the database file is read below.
      stmt.executeUpdate("END TRANSACTION");
      stmt.close();
      insertFileStatement.close();
      conn.close();
    } catch (SQLException e) {
      throw new IOException("Can't close database", e);
    }
    // insert sqlite file
    log.debug("Appending file index trailer");
    // The file length is the trailer offset because every write path flushes vffOutputStream
    // before returning.
    long offset = vffFile.length();
    BufferedInputStream in = new BufferedInputStream(new FileInputStream(vffTempSqliteFile));
    deflater.reset();
    // Closing dos finishes the deflate stream and also closes vffOutputStream, so no entries can
    // be added after close().
    DeflaterOutputStream dos = new DeflaterOutputStream(vffOutputStream, deflater);
    byte[] buf = new byte[1 * 64 * 1024];
    int count;
    while ((count = in.read(buf)) != -1) {
      dos.write(buf, 0, count);
    }
    dos.close();
    in.close();

    // go back and supply addresses of sqlite file
    RandomAccessFile raf = new RandomAccessFile(vffFile, "rw");
    // Header layout: bytes 0-3 CRC, 4 version, 5-20 trailer offset and size.
    raf.seek(SQLITE_INFO_OFFSET);
    byte[] sqliteInfo = new byte[16]; // big-endian offset & length
    int ptr = 0;

    for (int i = 7; i >= 0; i--) {
      // Offset 0x1234 is written as 00 00 00 00 00 00 12 34.
      sqliteInfo[ptr++] = (byte) (offset >>> i * 8 & 0xFF);
    }
    // The size stored is the uncompressed database length, which extraction uses as the count of
    // inflated bytes.
    long size = vffTempSqliteFile.length();
    for (int i = 7; i >= 0; i--) {
      sqliteInfo[ptr++] = (byte) (size >>> i * 8 & 0xFF);
    }

    raf.write(sqliteInfo);
    log.debug("Computing CRC of VFF file");

    // crc
    raf.seek(VERSION_OFFSET);
    // Computed after the addresses are written, so the checksum covers them; it spans byte 4 to
    // EOF and leaves out the CRC field itself.
    byte[] crc = computeCrc32(new FileInputStream(raf.getFD()));
    raf.seek(CRC_OFFSET);
    raf.write(crc);
    raf.close();

    // The archive is already complete here; a failed delete still throws.
    if (!vffTempSqliteFile.delete()) {
      throw new IOException("Failed to remove " + vffTempSqliteFile);
    }
    log.debug("VFF file closed");
  }

  /**
   * Get a list of files which have been added so far.
   * 
   * @return set of lower-cased filenames in the index sqlite db
   */
  public Set<String> getFileList() {
    return Collections.unmodifiableSet(fileList);
  }

  /**
   * Add a file as uncompressed data, for faster addition.
   *
   * @param bytes The bytes to add to the archive
   * @param filename
   *          name of the file used for indexing etc.
   * @param archiveFilename
   *          the zip archive filename
   * @param unCompressedLength
   *          the uncompressed length of the file
   * @param hashFile
   *          write pathname and the sha hex hash of the file to this writer, as part of diff
   * @return file sha string, or null if no hashFile is given
   * @throws IOException
   *           on write or database error
   */
  public String addByteArrayToVffUncompressed(byte[] bytes, String filename, String archiveFilename, long unCompressedLength, Writer hashFile) throws IOException {
    // Duplicates are detected case-insensitively. Data added earlier stays in the archive; only
    // its index row is deleted so the new insert does not hit the PRIMARY KEY.
    if (fileList.contains(filename.toLowerCase())) {
      // This is a serious warning; try to delete and re-add
      log.warn("Duplicate file added: " + filename);
      try {
        deleteFileStatement.setString(1, filename);
        deleteFileStatement.execute();
      } catch (SQLException e) {
        throw new IOException("Failed to delete duplicate file: " + filename);
      }
    }
    fileList.add(filename.toLowerCase());
    // Valid as a start offset because the stream is flushed after every write.
    long start = vffFile.length();
    deflater.reset();

    // copy the bytes to the archive unchanged
    InputStream is = new ByteArrayInputStream(bytes);
    byte[] buf = new byte[1 * 64 * 1024];
    int count;
    while ((count = is.read(buf)) != -1) {
      vffOutputStream.write(buf, 0, count);
    }
    // Without this flush, vffFile.length() would miss buffered bytes and end - start would be too
    // small.
    vffOutputStream.flush();
    long end = vffFile.length();
    writeIndexRecord(filename, archiveFilename, unCompressedLength, start, end);
    String sha = null;
    if (hashFile != null) {
      // The hash is taken over the stored, deflated bytes; each line is the name, a tab, the hex
      // digest and a newline.
      sha = DigestUtils.shaHex(bytes);
      hashFile.write(filename + "\t" + sha + "\n");
    }
    return sha;
  }

  /**
   * Update the index in the sqlite database.
   * 
   * @param filename
   *          name of the file used for indexing etc.
   * @param archiveFilename
   *          the zip archive filename
   * @param unCompressedLength
   *          the uncompressed length of the file
   * @param start
   *          offset of data start
   * @param end
   *          offset beyond end of data for file
   * @throws IOException
   *           on database error
   */
  public void writeIndexRecord(String filename, String archiveFilename, long unCompressedLength, long start, long end) throws IOException {
    try {
      insertFileStatement.setString(1, filename);
      insertFileStatement.setString(2, archiveFilename);
      insertFileStatement.setLong(3, start);
      // Stored length is end - start: start 21 and end 121 give 100.
      insertFileStatement.setLong(4, end - start);
      insertFileStatement.setLong(5, unCompressedLength);
      insertFileStatement.execute();
    }
    catch (SQLException e) {
      throw new IOException("Can't add data to database", e);
    }
  }

  /**
   * Constructor. Writes the 21-byte header at the top of the file (CRC, version and
   * index addresses), whose CRC and addresses are filled in on close.
   * 
   * @param vffFile
   *          the output VFF file
   * @throws IOException
   *           sqlite, filesystem or driver errors
   */
  public ObrilinFileFormat(File vffFile) throws IOException {
    this.vffFile = vffFile;
    this.vffOutputStream = new BufferedOutputStream(new FileOutputStream(vffFile));
    // The temporary index sits beside the output file and is deleted in close().
    this.vffTempSqliteFile = File.createTempFile(vffFile.getName(), ".sqlite", vffFile.getParentFile());
    log.debug("Temp Sqlite file is: " + vffTempSqliteFile);

    // sqlite
    try {
      Class.forName("org.sqlite.JDBC");
      conn = DriverManager.getConnection("jdbc:sqlite:" + vffTempSqliteFile.getAbsolutePath());
      stmt = conn.createStatement();
      // Trades crash safety for speed; the database is temporary and is rebuilt for each archive.
      stmt.executeUpdate("PRAGMA synchronous=OFF");
      // All inserts share one transaction, ended in close().
      stmt.executeUpdate("BEGIN TRANSACTION");
      // vff_filename is the PRIMARY KEY, so a second insert of the same name fails; that is why
      // duplicates are deleted first.
      stmt.executeUpdate("CREATE TABLE vff_index (vff_filename VARCHAR(100) PRIMARY KEY, " +
        "vff_archive_file VARCHAR(100), vff_offset INTEGER NOT NULL, vff_compressed_length INTEGER NOT NULL, vff_uncompressed_length INTEGER NOT NULL)");

      insertFileStatement = conn.prepareStatement("INSERT INTO vff_index (vff_filename, vff_archive_file, vff_offset, " +
        "vff_compressed_length, vff_uncompressed_length) VALUES (?,?,?,?,?)");

      deleteFileStatement = conn.prepareStatement("DELETE FROM vff_index where vff_filename=?");
      // Reset before each use; close() uses it to deflate the index trailer.
      deflater = new Deflater(Deflater.BEST_COMPRESSION);
    }
    catch (ClassNotFoundException e) {
      log.error("Can't start Sqlite", e);
      vffOutputStream.close();
      vffTempSqliteFile.delete();
      throw new IOException(e);
    }
    catch (SQLException e) {
      vffOutputStream.close();
      vffTempSqliteFile.delete();
      throw (new IOException(e));
    }
    // The 21-byte header is written as zeros for now, with the version byte in place; close()
    // fills in the CRC and addresses.
    vffOutputStream.write(new byte[4]); // make room for CRC
    vffOutputStream.write(version);
    vffOutputStream.write(new byte[16]); // make room for SQLite addresses
    // The flush makes vffFile.length() read 21, so the first entry's offset comes out right.
    vffOutputStream.flush();
  }
}
