/*
 * Holds one listed GridFS file as an immutable value: the constructor stores each attribute of a
 * files-collection record, and the getters hand them back unchanged, with toString giving only the
 * name.
 */
package t3.utils.gridfs;

import java.util.Date;

/** One file of a GridFS bucket, as listed. */
public class GridFsFile {
  /**
   * The _id as the driver returned it, kept as Object because a GridFS id need not be an ObjectId;
   * the controller finds, removes and updates files by it.
   */
  private final Object id;
  private final String name;
  /**
   * The length in bytes, read from the record as any Number and widened to long.
   */
  private final long size;
  private final String contentType;
  private final Date uploadDate;
  private final String md5;
  private final String metadata;

  public GridFsFile(Object id, String name, long size, String contentType, Date uploadDate,
    String md5, String metadata) {
    this.id = id;
    this.name = name;
    this.size = size;
    this.contentType = contentType;
    this.uploadDate = uploadDate;
    this.md5 = md5;
    this.metadata = metadata;
  }

  public Object getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public long getSize() {
    return size;
  }

  public String getContentType() {
    return contentType;
  }

  public Date getUploadDate() {
    return uploadDate;
  }

  public String getMd5() {
    return md5;
  }

  /** The metadata as JSON, "" when the file has none. */
  public String getMetadata() {
    return metadata;
  }

  @Override
  public String toString() {
    return name;
  }
}
