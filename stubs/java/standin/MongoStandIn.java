/*
 * Serves mongo-java-server's in-memory backend as a local MongoDB server, storing create and
 * collMod options per database.collection for listCollections and building isMaster and explain
 * replies from its settings and from count and listIndexes calls.
 */
package standin;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

/**
 * STAND-IN for a MongoDB server: mongo-java-server's in-memory backend on 127.0.0.1, with only
 * the commands the program sends that it lacks: a replica-set description in isMaster, collMod,
 * listCollections with its filter and each collection's options, the options of create, and
 * explain. Settings (system properties): standin.port (default 27017), standin.replSet (a set's
 * name) and standin.members (its members as host:port,host:port; the first is the primary).
 */
public class MongoStandIn extends MemoryBackend {
  private static final List<String> OPTION_KEYS = Arrays.asList("capped", "size", "max",
    "validator", "validationLevel", "validationAction", "storageEngine", "flags", "autoIndexId");

  private final String self;
  private final String replSet;
  private final List<String> members;
  /** The options of each collection, by "database.collection". */
  private final Map<String, Document> options = new ConcurrentHashMap<>();

  public MongoStandIn(int port, String replSet, List<String> members) {
    this.self = "127.0.0.1:" + port;
    this.replSet = replSet;
    this.members = members;
  }

  /** Starts a stand-in on 127.0.0.1 at the port; fails when the port is taken. */
  public static MongoServer start(int port, String replSet, List<String> members) {
    MongoServer server = new MongoServer(new MongoStandIn(port, replSet, members));
    try {
      server.bind("127.0.0.1", port);
    } catch (RuntimeException e) {
      server.shutdownNow();
      throw e;
    }
    return server;
  }

  public static void main(String[] args) {
    int port = Integer.getInteger("standin.port", 27017);
    String replSet = System.getProperty("standin.replSet");
    String members = System.getProperty("standin.members", "");
    MongoServer server;
    try {
      server = start(port, replSet, members.isEmpty() ? new ArrayList<>() : Arrays.asList(members
        .split(",")));
    } catch (RuntimeException e) {
      System.err.println("The stand-in server can't use port " + port + ": " + e.getMessage());
      System.exit(1);
      return;
    }
    System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
  }

  @Override
  public Document handleCommand(Channel channel, String database, String command, Document query) {
    String ns = database + ".";
    switch (command) {
      case "collMod": {
        // Unlike MongoDB, which rejects collMod on a missing collection, this records options
        // under any name and replies ok.
        Document collOptions = options.computeIfAbsent(ns + query.get("collMod"),
          k -> new Document());
        for (String key : Arrays.asList("validator", "validationLevel", "validationAction")) {
          if (query.containsKey(key))
            collOptions.put(key, query.get(key));
        }
        return new Document("ok", 1.0);
      }
      case "create": {
        // The memory backend has no capped collections: it makes a plain one, and capped, size
        // and max are kept as options only.
        Document plain = query.clone();
        // Capped, size and max are only recorded here; unlike MongoDB, nothing limits the
        // collection's size or document count.
        plain.keySet().removeAll(Arrays.asList("capped", "size", "max"));
        Document reply = super.handleCommand(channel, database, command, plain);
        Document collOptions = new Document();
        for (String key : OPTION_KEYS) {
          if (query.containsKey(key))
            collOptions.put(key, query.get(key));
        }
        options.put(ns + query.get("create"), collOptions);
        return reply;
      }
      case "drop":
        options.remove(ns + query.get("drop"));
        break;
      case "listCollections":
        return listCollections(channel, database, query);
      case "explain":
        return explain(channel, database, (Document) query.get("explain"));
      default:
        if (command.equalsIgnoreCase("isMaster") || command.equals("hello"))
          return isMaster(super.handleCommand(channel, database, "isMaster", query));
    }
    return super.handleCommand(channel, database, command, query);
  }

  private Document isMaster(Document reply) {
    if (replSet == null || members.isEmpty())
      return reply;
    boolean primary = members.get(0).equals(self);
    reply.put("setName", replSet);
    reply.put("hosts", new ArrayList<>(members));
    reply.put("primary", members.get(0));
    reply.put("me", self);
    reply.put("ismaster", primary);
    reply.put("isWritablePrimary", primary);
    reply.put("secondary", !primary);
    return reply;
  }

  @SuppressWarnings("unchecked")
  private Document listCollections(Channel channel, String database, Document query) {
    // The client's query is replaced, so every option except filter, such as nameOnly, is ignored
    // here, unlike MongoDB.
    Document reply = super.handleCommand(channel, database, "listCollections", new Document(
      "listCollections", 1));
    Document cursor = (Document) reply.get("cursor");
    Object filter = query.get("filter");
    List<Document> batch = new ArrayList<>();
    for (Document collection : (List<Document>) cursor.get("firstBatch")) {
      Document collOptions = options.get(database + "." + collection.get("name"));
      if (collOptions != null)
        collection.put("options", collOptions.clone());
      if (!(filter instanceof Document) || new DefaultQueryMatcher().matches(collection,
        (Document) filter))
        batch.add(collection);
    }
    cursor.put("firstBatch", batch);
    return reply;
  }

  /** Answers from the find: documents returned and examined, and the index used, if any. */
  @SuppressWarnings("unchecked")
  private Document explain(Channel channel, String database, Document find) {
    String collection = (String) find.get("find");
    Document filter = find.get("filter") instanceof Document ? (Document) find.get("filter")
      : new Document();
    Document count = new Document("count", collection).append("query", filter);
    for (String key : Arrays.asList("skip", "limit")) {
      if (find.get(key) instanceof Number && ((Number) find.get(key)).intValue() != 0)
        count.put(key, Math.abs(((Number) find.get(key)).intValue()));
    }
    Number returned = (Number) super.handleCommand(channel, database, "count", count).get("n");
    Number matching = (Number) super.handleCommand(channel, database, "count", new Document(
      "count", collection).append("query", filter)).get("n");
    Number all = (Number) super.handleCommand(channel, database, "count", new Document("count",
      collection)).get("n");
    String indexName = null;
    Document indexes = (Document) super.handleCommand(channel, database, "listIndexes",
      new Document("listIndexes", collection)).get("cursor");
    // MongoDB's planner is not imitated: the first index whose leading key appears in the filter
    // is reported as used, and documents examined are then those matching the filter.
    for (Document index : (List<Document>) indexes.get("firstBatch")) {
      String firstKey = ((Document) index.get("key")).keySet().iterator().next();
      if (filter.containsKey(firstKey)) {
        indexName = (String) index.get("name");
        break;
      }
    }
    Document plan = new Document("stage", indexName == null ? "COLLSCAN" : "IXSCAN");
    if (indexName != null)
      plan.put("indexName", indexName);
    return new Document("queryPlanner", new Document("namespace", database + "." + collection)
      .append("parsedQuery", filter).append("winningPlan", plan)).append("executionStats",
        new Document("executionSuccess", true).append("nReturned", returned.intValue()).append(
          "totalDocsExamined", indexName == null ? all.intValue() : matching.intValue())).append(
            "ok", 1.0);
  }
}
