package t3.utils.gridfs;

/** The attributes of a GridFS file, each with its field in the bucket's files collection. */
public enum GridFsField {
  NAME("filename"), SIZE("length"), CONTENT_TYPE("contentType"), UPLOAD_DATE("uploadDate"),
  MD5("md5"), ID("_id"), METADATA("metadata");

  private final String key;

  GridFsField(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
