/*
 * Supplies field-key completions for a collection through a ShellSchemaScanner on the same
 * MegaShell, which samples that collection there and caches its keys.
 */
package t3.dataman.mongodb.gui.autocomplete;

import com.google.common.collect.ImmutableList;

import t3.dataman.gui.megashell.MegaShell;
import t3.utils.EnvironmentElement;
import t3.utils.mongodb.megashell.MongoDbAutoCompleter;

public class MongoDbShellAutoCompleter extends MongoDbAutoCompleter {

    public static MongoDbShellAutoCompleter create(MegaShell shell) {
        return new MongoDbShellAutoCompleter(shell);
    }

    private final ShellSchemaScanner shellSchemaScanner;

    private MongoDbShellAutoCompleter(MegaShell shell) {
        super(shell);
        this.shellSchemaScanner = new ShellSchemaScanner(shell);
    }

    /**
     * Empty while the sample query is pending or after it failed, so keys show up on a later
     * request.
     */
    @Override
    protected ImmutableList<EnvironmentElement> doCreateFieldKeyElements(String collection) {
        return shellSchemaScanner.getFieldKeys(collection);
    }

}
