package t3.dataman.mongodb.gui.autocomplete;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.mongodb.BasicDBObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.bson.BSONObject;
import org.bson.types.BasicBSONList;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.megashell.MegaShell;
import t3.dataman.gui.megashell.ShellOutput;
import t3.dataman.gui.megashell.ShellStatus;
import t3.utils.EnvironmentElement;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * Scans the field keys of collections from a Mongo Shell (via {@link #shell}) by sampling documents of a collection with a 'find'
 * command.
 *
 * The resulting field keys are cached per collection so that redundant scans are avoided.
 *
 */
public class ShellSchemaScanner {

    /**
     * The {@link JsonParserMongoDB} used to parse the resulting JSON returned by the shell.
     */
    private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();
    /**
     * The number of documents to sample from every collection executed on the shell.
     */
    private final int sampleSize = 50;

    /**
     * The shell's status at the previous call of {@link #getFieldKeys(String)}. This is used to invalidate the cached field keys if
     * the shell status changes.
     *
     * @see #getFieldKeys(String)
     */
    private ShellStatus previousStatus;

    /**
     * Collection names for which a 'find' command was already issued but the resulting field keys were not yet collected/stored.
     */
    private final Set<String> pendingCollections = new HashSet<>();
    /**
     * Field keys for a collection (i.e., "collectionname" -> field keys)
     */
    private final Map<String, ImmutableList<EnvironmentElement>> fieldKeys = new HashMap<>();
    /**
     * A lock around the field key caches {@link #pendingCollections}, {@link #fieldKeys}.
     */
    private final Lock fieldKeyLock = new ReentrantLock();

    private final MegaShell shell;

    public ShellSchemaScanner(MegaShell shell) {
        this.shell = shell;
    }

    /**
     * Returns the cached keys for a collection. On the first request it issues a sample query and
     * returns an empty list until the answer has been stored.
     */
    public ImmutableList<EnvironmentElement> getFieldKeys(String collection) {

        // A null or blank name returns an empty list without querying the shell or recording its
        // status.
        if (Strings.nullToEmpty(collection).trim().isEmpty()) {
            return ImmutableList.of();
        }

        ShellStatus currentStatus = shell.getShellStatus();
        fieldKeyLock.lock();
        final ImmutableList<EnvironmentElement> result;
        try {
            if (previousStatus != null && !previousStatus.equals(currentStatus)) {
                fieldKeys.clear();
                Logger.debug("Shell status changed from previous status '" + previousStatus + "' " + "to current status '" + currentStatus
                        + "', so flushed field key cache.");
            }

            // A sample query is already running for this collection, so no second one is issued.
            if (pendingCollections.contains(collection)) {
                result = ImmutableList.of();
            } else if (fieldKeys.containsKey(collection)) {
                result = fieldKeys.get(collection);
            } else {

                pendingCollections.add(collection);
                // Samples up to 50 documents with the highest _id. tojson prints each one on its
                // own line because the callback parses one document per line.
                shell.execute("db." + collection + ".find().sort({_id: -1}).limit(" + sampleSize + ")" + ".forEach("
                        + "function(f) { " + "print(tojson(f, '', true)); " + "})", createUpdateFieldKeysFunction(collection));

                result = ImmutableList.of();
            }
        } finally {
            fieldKeyLock.unlock();
        }

        // The status is recorded on every non-blank call. A different status on the next call
        // drops all cached keys.
        previousStatus = currentStatus;
        return result;
    }

    private Function<ShellOutput, Void> createUpdateFieldKeysFunction(String collection) {
        return shellOutput -> {
            // Failed commands store nothing and clear the pending mark, so the next call for the
            // collection issues the sample query again.
            if (!shellOutput.getShellStatus().isStatusOk()) {
                return retryLater(collection);
            }

            final List<BasicDBObject> documents = new ArrayList<>(sampleSize);
            for (String line : Strings.nullToEmpty(shellOutput.getText()).split("\\n")) {
                line = line.trim();
                if (!line.isEmpty()) {
                    try {
                        documents.add(jsonParser.parse(line));
                    } catch (Exception e) {
                        Logger.debug(e, "Couldn't parse line '" + line + "'.");
                        // Parsing stops at the first bad line; documents parsed before it are
                        // still used.
                        break;
                    }
                }
            }

            // As with a failed command, the next call asks again.
            if (documents.isEmpty()) {
                Logger.debug("Couldn't parse any lines, ignoring. Text was:\n" + shellOutput.getText());
                return retryLater(collection);
            }

            fieldKeyLock.lock();
            try {
                // Storing the keys and clearing the pending mark happen under one lock, so a
                // reader sees the collection in exactly one of the two states.
                fieldKeys.put(collection, extractFieldKeys(documents));
                pendingCollections.remove(collection);
            } finally {
                fieldKeyLock.unlock();
            }

            return null;
        };
    }

    /**
     * Clears the pending mark of a collection whose sample query gave no keys.
     */
    private Void retryLater(String collection) {
        fieldKeyLock.lock();
        try {
            pendingCollections.remove(collection);
        } finally {
            fieldKeyLock.unlock();
        }
        return null;
    }

    /**
     * Extract the field keys from the provided {@link BasicDBObject}s.
     */
    private ImmutableList<EnvironmentElement> extractFieldKeys(List<BasicDBObject> documents) {
        // A set, so a key found in several sampled documents is listed once; the resulting order
        // is whatever the HashSet gives.
        Set<String> keys = new HashSet<>();

        for (BSONObject doc : documents) {
            /*
             * To avoid StackOverflows when dealing with a huge amount of nested documents, we use a "local stack" as a replacement for
             * true recursion.
             */
            class KeyNode {
                public final BSONObject document;
                public final String prefix;

                public KeyNode(BSONObject document, String prefix) {
                    this.document = document;
                    this.prefix = prefix;
                }
            }
            final Deque<KeyNode> stack = new ArrayDeque<>();
            stack.push(new KeyNode(doc, ""));

            while (!stack.isEmpty()) {
                KeyNode node = stack.pop();
                for (String k : node.document.keySet()) {
                    keys.add(node.prefix + k);

                    Object o = node.document.get(k);

                    Logger.debug(k + ": " + (o == null ? null : o.getClass()));

                    // BasicBSONList is also a BSONObject. Excluding it keeps array indices out of
                    // the keys. For example, {a: {b: 1}, c: [{d: 1}]} yields a, a.b and c.
                    if (o instanceof BSONObject && !(o instanceof BasicBSONList)) {
                        stack.push(new KeyNode((BSONObject) o, node.prefix + k + "."));
                    }
                }
            }
        }

        ImmutableList.Builder<EnvironmentElement> b = ImmutableList.builder();
        for (String key : keys) {
            b.add(new EnvironmentElement(key, "fieldKey", ""));
        }

        Logger.debug("Extracted keys:  " + b.build());

        return b.build();
    }

}
