/*
 * Runs GridFS jobs for a bucket view on background threads and reports each result back on the UI
 * thread. Each public method either builds a query filter or a job and passes it to start. start
 * records a cancel flag for the calling view, runs the job against a legacy GridFS wrapper built
 * from the connection's MongoClient, then posts operationFailed or operationDone through the
 * view's display. Listing and open jobs report their own results and return null, so start adds
 * nothing for them. Bad input is reported at once on the caller's thread, and no job is started
 * for it.
 */
package t3.utils.gridfsview.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

import t3.utils.Daemon3TThread;
import t3.utils.connman.Connection;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * The GridFS jobs of a bucket view, done with the driver's legacy GridFS off the UI thread; each
 * ends in the view's callbacks on the UI thread. The retrieve methods and updateMetaData return
 * false, and report the reason, when their input is bad.
 */
public class GridFsViewController {
  /** The cancel flags of each view's running jobs. */
  private final Map<GridFsViewControllerCallbacks, Set<AtomicBoolean>> cancelled =
    new ConcurrentHashMap<>();

  /**
   * Returning null tells start the job has nothing more to report, either because it reported its
   * result itself or because there is nothing to show.
   */
  private interface Job {
    /** Does the work and returns what was done, or throws; display is the view's. */
    String run(GridFS gridFs, AtomicBoolean cancel, Display display) throws Exception;
  }

  /**
   * Must be called on the UI thread; the job's result reaches client only through that thread's
   * display.
   */
  private void start(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, Job job) {
    // Display.getCurrent() is null off a UI thread. It is captured here because the worker thread
    // has no display of its own.
    Display display = Display.getCurrent();
    AtomicBoolean cancel = new AtomicBoolean();
    // One concurrent set is kept per view, so all jobs started by a view share it and
    // cancelOperation reaches every one of them. The flag is added before the thread starts, so a
    // cancel issued right after this call is still seen.
    Set<AtomicBoolean> running = cancelled.computeIfAbsent(client, c -> ConcurrentHashMap
      .newKeySet());
    running.add(cancel);
    new Daemon3TThread(() -> {
      String message;
      boolean ok = true;
      try {
        // A fresh GridFS wrapper is made on the worker thread for each job, for the named bucket
        // in the given database.
        message = job.run(new GridFS(((MongoClient) connection.getClient()).getDB(database),
          bucket), cancel, display);
      } catch (Exception e) {
        ok = false;
        // An exception with no message falls back to toString, so the view never gets a null error
        // text.
        message = e.getMessage() == null ? e.toString() : e.getMessage();
      }
      // The flag is dropped whether the job succeeded or failed, so later cancels reach only
      // running jobs; the view's set stays in the map.
      running.remove(cancel);
      // Copied into effectively final locals so the UI lambda can capture them.
      boolean success = ok;
      String text = message;
      // On success a null message posts nothing, which is how retrieve and openFile avoid a second
      // report.
      display.asyncExec(() -> {
        if (!success)
          client.operationFailed(text);
        else if (text != null)
          client.operationDone(text);
      });
    }, "GridFsViewController::job").start();
  }

  /**
   * Counts every match of filter, then reads one page of records, sorted on the sort field's key,
   * skipping from and taking at most limit. With from 40 and limit 20, the view gets files 41 to
   * 60 of the sorted list, while total is the full count. It always returns true; only the public
   * wrappers return false.
   */
  private boolean retrieve(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, DBObject filter, int from, int limit,
    GridFsField sortField, int sortOrder) {
    start(connection, database, bucket, client, (gridFs, cancel, display) -> {
      // File records are read straight from the bucket's files collection, which allows count,
      // sort, skip and limit.
      DBCollection files = gridFs.getDB().getCollection(bucket + ".files");
      List<GridFsFile> page = new ArrayList<>();
      long total = files.count(filter);
      // Any negative sortOrder sorts descending; zero or positive sorts ascending. To the driver,
      // a limit of 0 means no limit.
      try (DBCursor cursor = files.find(filter).sort(new BasicDBObject(sortField.getKey(),
        sortOrder < 0 ? -1 : 1)).skip(from).limit(limit)) {
        // The try-with-resources closes the cursor even if mapping a record throws.
        for (DBObject file : cursor)
          page.add(toFile(file));
      }
      // The page goes to the view through its own asyncExec, and the null return keeps start from
      // also posting operationDone.
      display.asyncExec(() -> client.filesRetrieved(page, total));
      return null;
    });
    return true;
  }

  /**
   * length is read as a Number because it may be stored as int or long. Metadata that is not an
   * embedded document, including missing metadata, becomes ""; embedded metadata becomes
   * shell-mode JSON.
   */
  private static GridFsFile toFile(DBObject file) {
    Object metadata = file.get("metadata");
    return new GridFsFile(file.get("_id"), (String) file.get("filename"), ((Number) file.get(
      "length")).longValue(), (String) file.get("contentType"), (Date) file.get("uploadDate"),
      (String) file.get("md5"), metadata instanceof BasicDBObject ? ((BasicDBObject) metadata)
        .toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build()) : "");
  }

  /**
   * Reports on the caller's thread without starting a job, and returns false so the public methods
   * can return its result directly.
   */
  private static boolean invalid(GridFsViewControllerCallbacks client, String message) {
    client.operationFailed(message);
    return false;
  }

  /**
   * Matches values that contain part anywhere, ignoring case. Pattern.quote makes regex characters
   * literal, so "a.b" matches only text holding "a.b".
   */
  private static BasicDBObject contains(String key, String part) {
    return new BasicDBObject(key, Pattern.compile(Pattern.quote(part), Pattern.CASE_INSENSITIVE));
  }

  public boolean retrieveFilesByName(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, String partialName, int from, int limit,
    GridFsField sortField, int sortOrder) {
    return retrieve(connection, database, bucket, client, contains("filename", partialName), from,
      limit, sortField, sortOrder);
  }

  public boolean retrieveFilesById(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, String id, int from, int limit, GridFsField sortField,
    int sortOrder) {
    // The id is trimmed before it is checked and parsed, but the error quotes it exactly as typed.
    if (!ObjectId.isValid(id.trim()))
      return invalid(client, "'" + id + "' is not an ObjectId.");
    return retrieve(connection, database, bucket, client, new BasicDBObject("_id", new ObjectId(id
      .trim())), from, limit, sortField, sortOrder);
  }

  /** The date is "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss", in the display time zone. */
  public boolean retrieveFilesByDate(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, String dateString, boolean after, int from, int limit,
    GridFsField sortField, int sortOrder) {
    Date date = null;
    // The longer pattern must come first. parse(String) accepts a matching prefix, so "yyyy-MM-dd"
    // alone would take "2020-01-05 10:00:00" and drop the time. With leniency off, a date such as
    // "2020-02-30" is rejected instead of rolling over into March.
    for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
      SimpleDateFormat format = new SimpleDateFormat(pattern);
      format.setLenient(false);
      // Typed dates are read in the same zone that MongoConverter shows dates in.
      format.setTimeZone(MongoConverter.getTimezone());
      try {
        date = format.parse(dateString.trim());
        break;
      } catch (ParseException e) {
        // The next pattern is tried.
      }
    }
    // Still null only when neither pattern parsed the text.
    if (date == null)
      return invalid(client, "'" + dateString + "' is not a date (yyyy-MM-dd [HH:mm:ss]).");
    // Both bounds are strict: after selects uploadDate > date, otherwise < date, so a file
    // uploaded exactly at that instant appears in neither list.
    return retrieve(connection, database, bucket, client, new BasicDBObject("uploadDate",
      new BasicDBObject(after ? "$gt" : "$lt", date)), from, limit, sortField, sortOrder);
  }

  public boolean retrieveFilesBySize(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, String sizeString, boolean larger, int from, int limit,
    GridFsField sortField, int sortOrder) {
    long size;
    try {
      // Only trimmed whole-number text parses, so "1.5" or "1k" is reported as invalid.
      size = Long.parseLong(sizeString.trim());
    } catch (NumberFormatException e) {
      return invalid(client, "'" + sizeString + "' is not a size in bytes.");
    }
    // As with dates, the bound itself is excluded either way.
    return retrieve(connection, database, bucket, client, new BasicDBObject("length",
      new BasicDBObject(larger ? "$gt" : "$lt", size)), from, limit, sortField, sortOrder);
  }

  public boolean retrieveFilesByType(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, String partialType, int from, int limit,
    GridFsField sortField, int sortOrder) {
    return retrieve(connection, database, bucket, client, contains("contentType", partialType),
      from, limit, sortField, sortOrder);
  }

  public boolean retrieveFilesByMD5(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, String md5, int from, int limit, GridFsField sortField,
    int sortOrder) {
    // An exact match on the trimmed, lower-cased text, unlike the partial matches used for name
    // and type.
    return retrieve(connection, database, bucket, client, new BasicDBObject("md5", md5.trim()
      .toLowerCase()), from, limit, sortField, sortOrder);
  }

  /**
   * Looks the file up again by _id when the job runs. If it has been removed since it was listed,
   * this throws, and start reports the failure with the file's name.
   */
  private static GridFSDBFile find(GridFS gridFs, GridFsFile file) {
    GridFSDBFile found = gridFs.findOne(new BasicDBObject("_id", file.getId()));
    if (found == null)
      throw new IllegalStateException("The file '" + file.getName() + "' is gone.");
    return found;
  }

  public void writeOutFiles(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, List<GridFsFile> files, String targetDir) {
    start(connection, database, bucket, client, (gridFs, cancel, display) -> {
      int n = 0;
      for (GridFsFile file : files) {
        // Checked only between files, so the file in progress is finished first; the message
        // counts the files saved so far.
        if (cancel.get())
          return "Cancelled: " + n + " file(s) saved to " + targetDir;
        // Only the last part of the stored name is used, so a name saved with its full path lands
        // directly in targetDir.
        Path target = new File(targetDir, new File(file.getName()).getName()).toPath();
        // An error on any file ends the job; files already written stay, and the failure message
        // replaces the count.
        find(gridFs, file).writeTo(target.toFile());
        n++;
      }
      return n + " file(s) saved to " + targetDir;
    });
  }

  public void removeFiles(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, List<GridFsFile> files) {
    start(connection, database, bucket, client, (gridFs, cancel, display) -> {
      int n = 0;
      for (GridFsFile file : files) {
        if (cancel.get())
          return "Cancelled: " + n + " file(s) removed";
        // Removal by _id takes only this file, even if others share its name.
        gridFs.remove(new BasicDBObject("_id", file.getId()));
        n++;
      }
      return n + " file(s) removed";
    });
  }

  /** With includePath the name is the file's full path; replaceExisting removes files of that name first. */
  public void addFiles(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, List<File> files, boolean includePath,
    boolean replaceExisting) {
    start(connection, database, bucket, client, (gridFs, cancel, display) -> {
      int n = 0;
      for (File file : files) {
        if (cancel.get())
          return "Cancelled: " + n + " file(s) added";
        String name = includePath ? file.getAbsolutePath() : file.getName();
        // Removing by name takes every stored file with that filename, and this happens before the
        // new file is saved.
        if (replaceExisting)
          gridFs.remove(name);
        // The local file supplies the content. The filename and content type must be set before
        // save writes the record.
        GridFSInputFile input = gridFs.createFile(file);
        input.setFilename(name);
        input.setContentType(contentType(file));
        input.save();
        n++;
      }
      return n + " file(s) added";
    });
  }

  /**
   * Tries the platform's file type detector first, then the JDK's table keyed by file name, and
   * finally application/octet-stream, so every added file gets some type.
   */
  private static String contentType(File file) throws java.io.IOException {
    String type = Files.probeContentType(file.toPath());
    if (type == null)
      type = URLConnection.guessContentTypeFromName(file.getName());
    return type == null ? "application/octet-stream" : type;
  }

  /** Writes the file to a temporary folder and hands it to the desktop's program for its type. */
  public void openFile(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, GridFsFile file) {
    start(connection, database, bucket, client, (gridFs, cancel, display) -> {
      // Each open gets its own new temporary folder, so two files with the same last name part do
      // not collide.
      File target = new File(Files.createTempDirectory("gridfs").toFile(), new File(file.getName())
        .getName());
      find(gridFs, file).writeTo(target);
      // syncExec runs the launch on the UI thread and waits for it. A failed launch is reported
      // here, and the null return leaves start nothing more to report.
      display.syncExec(() -> {
        if (!Program.launch(target.getAbsolutePath()))
          client.operationFailed("No program opens '" + target + "'.");
      });
      return null;
    });
  }

  /**
   * Shared by rename, metadata and content-type changes. It applies a $set of one key to the
   * record with the file's _id and reports done once the update returns; the legacy update changes
   * at most one record.
   */
  private void set(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, GridFsFile file, String key, Object value, String done) {
    start(connection, database, bucket, client, (gridFs, cancel, display) -> {
      gridFs.getDB().getCollection(bucket + ".files").update(new BasicDBObject("_id", file
        .getId()), new BasicDBObject("$set", new BasicDBObject(key, value)));
      return done;
    });
  }

  public void renameFile(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, GridFsFile file, String newName) {
    set(connection, database, bucket, client, file, "filename", newName, "Renamed '" + file
      .getName() + "' to '" + newName + "'");
  }

  /**
   * The text is parsed on the caller's thread, so bad JSON is reported at once with false. Blank
   * text is allowed and sets the metadata to an empty document.
   */
  public boolean updateMetaData(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, GridFsFile file, String newMetaData) {
    BasicDBObject metadata;
    try {
      metadata = new JsonParserMongoDB().parse(newMetaData, true);
    } catch (Exception e) {
      return invalid(client, "Invalid metadata JSON: " + e.getMessage());
    }
    set(connection, database, bucket, client, file, "metadata", metadata, "Metadata of '" + file
      .getName() + "' updated");
    return true;
  }

  public void changeContentType(Connection connection, String database, String bucket,
    GridFsViewControllerCallbacks client, GridFsFile file, String mimeType) {
    set(connection, database, bucket, client, file, "contentType", mimeType, "Content type of '"
      + file.getName() + "' changed to " + mimeType);
  }

  /** Stops each of the view's running operations before its next file. */
  public void cancelOperation(GridFsViewControllerCallbacks client) {
    // getOrDefault covers a view that never started a job. Only write, remove and add jobs check
    // their flag, so listing, open and update jobs always run to the end.
    for (AtomicBoolean cancel : cancelled.getOrDefault(client, Set.of()))
      cancel.set(true);
  }
}
