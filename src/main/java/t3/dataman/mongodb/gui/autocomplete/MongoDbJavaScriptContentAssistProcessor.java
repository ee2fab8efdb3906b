/*
 * Connects a MongoDbAutoCompleter to JFace content assist: proposal requests hand the completer
 * the text before the caret together with the caret offset, and typing '.' or '{' opens proposals
 * without an explicit request. Context information is switched off, since it always comes back as
 * an empty array with no activation characters and no validator.
 */
package t3.dataman.mongodb.gui.autocomplete;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;
import t3.utils.mongodb.megashell.MongoDbAutoCompleter;

public class MongoDbJavaScriptContentAssistProcessor implements MegaShellContentAssistProcessor {
    /**
     * Shared empty arrays let these getters return a non-null value on every call without
     * allocating.
     */
    private static final IContextInformation[] CONTEXT_INFOS = new IContextInformation[0];
    private static final char[] COMPLETION_PROPOSAL_AUTO_ACTIVATION_CHARS = new char[] { '.', '{' };
    private static final char[] CONTEXT_INFORMATION_AUTO_ACTIVATION_CHARS = new char[0];

    private final MongoDbAutoCompleter autoCompleter;

    public MongoDbJavaScriptContentAssistProcessor(MongoDbAutoCompleter autoCompleter) {
        this.autoCompleter = autoCompleter;
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        // An empty widget or a caret at 0 yields "" without reading any text. StyledText.getText
        // treats its end index as inclusive, so offset 5 reads characters 0 to 4, the text before
        // the caret.
        final String code = viewer.getTextWidget().getCharCount() <= 0 || offset <= 0 ? ""
                : viewer.getTextWidget().getText(0, offset - 1);
        // The completer receives both the extracted prefix and the raw offset; for an empty widget
        // the prefix is "" while the offset is still passed unchanged.
        return autoCompleter.computeCompletionProposals(code, offset);
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        return CONTEXT_INFOS;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        return COMPLETION_PROPOSAL_AUTO_ACTIVATION_CHARS;
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return CONTEXT_INFORMATION_AUTO_ACTIVATION_CHARS;
    }

    @Override
    public String getErrorMessage() {
        // Null tells the content assistant there is no error to report.
        return null;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }

    @Override
    public MongoDbAutoCompleter getMongoDbAutoCompleter() {
        return autoCompleter;
    }
}
