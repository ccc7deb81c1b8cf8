package com.obrilin.android.vff;

/**
 * Class representing one file in a VFF archive.
 * 
 * @see ObrilinFileFormat
 */
public class FileInfo {
  /**
   * Filename
   */
  private String file;

  /**
   * Offset of file within archive
   */
  private long offset;

  /**
   * Compressed length in bytes
   */
  private long compressedLength;

  /**
   * The length of the file when uncompressed
   */
  private long unCompressedLength;

  /**
   * The name of the archive file which this file is stored in
   */
  private String archiveFile;

  /**
   * The name to use when storing the file in the output vff
   */
  private String outputFilename;

  /**
   * Get filename in archive
   * 
   * @return file
   */
  public String getFile() {
    return file;
  }

  /**
   * Set filename in archive
   * 
   * @param file
   *          new value
   */
  public void setFile(String file) {
    this.file = file;
  }

  /**
   * Get offset of file data within archive
   * 
   * @return offset
   */
  public long getOffset() {
    return offset;
  }

  /**
   * Set offset of file data within archive
   * 
   * @param offset
   *          new value
   */
  public void setOffset(long offset) {
    this.offset = offset;
  }

  /**
   * Get compressed length in bytes
   * 
   * @return compressed length
   */
  public long getCompressedLength() {
    // Size of the deflated bytes as they sit in the archive; VffCopier copies exactly this many
    // bytes from getOffset().
    return compressedLength;
  }

  /**
   * Set compressed length in bytes
   * 
   * @param compressedLength
   *          new value
   */
  public void setCompressedLength(long compressedLength) {
    this.compressedLength = compressedLength;
  }

  /**
   * Set name of file containing the data for this file entry.
   * 
   * @param archiveFile
   *          new value
   */
  public void setArchiveFile(String archiveFile) {
    this.archiveFile = archiveFile;
  }

  /**
   * Get name of file containing the data for this file entry.
   * 
   * @return archiveFile
   */
  public String getArchiveFile() {
    return archiveFile;
  }

  @Override
  public String toString() {
    // Lists file, offset, compressedLength and archiveFile only.
    return "FileInfo{" + "file='" + file + '\'' + ", offset=" + offset + ", compressedLength=" + compressedLength + ", archiveFile='" + archiveFile + '\'' + '}';
  }

  /**
   * Passing null restores the fallback to getFile().
   */
  public void setOutputFilename(String outputFilename) {
    this.outputFilename = outputFilename;
  }

  public String getOutputFilename() {
    // Falls back to the in-archive name when no output name has been set, so this never returns
    // null unless file is null too.
    return (outputFilename != null ? outputFilename : file);
  }

  /**
   * Number of bytes that expansion inflates for this entry; it becomes vff_uncompressed_length in
   * the index.
   */
  public long getUnCompressedLength() {
    return unCompressedLength;
  }

  public void setUnCompressedLength(long unCompressedLength) {
    this.unCompressedLength = unCompressedLength;
  }
}
