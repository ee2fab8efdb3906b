package t3.utils.gridfs;

import java.util.List;

/** The GridFS view, told on the UI thread how each operation ended. */
public interface GridFsViewControllerCallbacks {
  /** One page of a listing, and how many files match in all. */
  void filesRetrieved(List<GridFsFile> files, long total);

  /** An operation that changes the bucket or writes files is done; message says what was done. */
  void operationDone(String message);

  void operationFailed(String errMsg);
}
