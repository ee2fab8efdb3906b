package t3.utils.mongodb.megashell;

import org.eclipse.jface.text.contentassist.IContentAssistProcessor;

/** The content assist of a shell editor, with the completer behind it. */
public interface MegaShellContentAssistProcessor extends IContentAssistProcessor {
  MongoDbAutoCompleter getMongoDbAutoCompleter();
}
