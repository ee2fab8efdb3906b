package t3.utils.mongodb.megashell;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import t3.dataman.gui.megashell.MegaShell;
import t3.utils.EnvironmentElement;

/**
 * Completes shell code. Inside a query document of db.<collection>.<method>({ ... where a key is
 * typed (after "{" or ","), it proposes the collection's field keys that start with the typed
 * prefix; a chosen key replaces the prefix, in quotes when it holds a dot, as JavaScript needs.
 */
public abstract class MongoDbAutoCompleter {
  private static final Pattern PREFIX = Pattern.compile("[\\w$.]*$");
  private static final Pattern CALL = Pattern.compile("db\\.([\\w$]+)\\.[\\w$]+\\(\\s*$");

  protected final MegaShell shell;

  protected MongoDbAutoCompleter(MegaShell shell) {
    this.shell = shell;
  }

  /** code is the text before the caret, which is at offset. */
  public ICompletionProposal[] computeCompletionProposals(String code, int offset) {
    Matcher prefixMatcher = PREFIX.matcher(code);
    prefixMatcher.find();
    String prefix = prefixMatcher.group();
    String collection = queriedCollection(code.substring(0, prefixMatcher.start()));
    if (collection == null)
      return new ICompletionProposal[0];
    List<String> keys = new ArrayList<>();
    for (EnvironmentElement element : doCreateFieldKeyElements(collection)) {
      if (element.getName().startsWith(prefix))
        keys.add(element.getName());
    }
    keys.sort(null);
    ICompletionProposal[] proposals = new ICompletionProposal[keys.size()];
    for (int i = 0; i < proposals.length; i++) {
      String key = keys.get(i);
      String text = key.contains(".") ? "\"" + key + "\"" : key;
      proposals[i] = new CompletionProposal(text, offset - prefix.length(), prefix.length(), text
        .length(), null, key, null, null);
    }
    return proposals;
  }

  /**
   * The collection whose query document the code ends in at a key's place, or null: the code
   * must end in "{" or "," and sit inside an open "{" that follows db.<collection>.<method>(.
   */
  static String queriedCollection(String code) {
    String trimmed = code.replaceAll("\\s+$", "");
    if (!trimmed.endsWith("{") && !trimmed.endsWith(","))
      return null;
    int depth = 0;
    for (int i = trimmed.length() - 1; i >= 0; i--) {
      char c = trimmed.charAt(i);
      if (c == '}' || c == ']' || c == ')') {
        depth++;
      } else if (c == '[' || c == '(') {
        if (depth == 0)
          return null;
        depth--;
      } else if (c == '{') {
        if (depth > 0) {
          depth--;
          continue;
        }
        Matcher call = CALL.matcher(trimmed.substring(0, i));
        if (call.find())
          return call.group(1);
      }
    }
    return null;
  }

  /** The field keys of a collection, as far as they are known now. */
  protected abstract ImmutableList<EnvironmentElement> doCreateFieldKeyElements(String collection);
}
