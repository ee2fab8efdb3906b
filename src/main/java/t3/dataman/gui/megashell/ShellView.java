/*
 * Builds one shell tab for a connection: a MegaShell opened on the connection's host and port and
 * the chosen database, an Execute button, and a vertical sash with the editor above a read-only
 * output area. The controller supplies the completion processor for that shell, and the editor's
 * assistant uses it. execute sends the editor text to the shell and writes the returned text into
 * the output later, on the UI thread.
 */
package t3.dataman.gui.megashell;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.ConnectionView;
import t3.dataman.gui.DatabaseController;
import t3.utils.connman.Connection;
import t3.utils.mongodb.megashell.MegaShellContentAssistProcessor;

/**
 * The IntelliShell tab: an editor with the shell's content assist (Ctrl+Space, and after "." or
 * "{"), Execute, and the shell's output.
 */
public class ShellView implements ConnectionView {
  private final Connection connection;
  private final MegaShell shell;
  private final Composite control;
  private final SourceViewer editor;
  private final Text output;
  private final MegaShellContentAssistProcessor processor;

  public ShellView(Composite parent, DatabaseController controller, Connection connection,
    String database) {
    this.connection = connection;
    // Created first because the controller builds the completion processor for this shell just
    // below.
    this.shell = new MegaShell(connection.getConnectionInfo().getHost(), connection
      .getConnectionInfo().getPort(), database);
    this.processor = controller.createShellContentAssistProcessor(shell);
    control = new Composite(parent, SWT.NONE);
    GridLayoutFactory.fillDefaults().margins(4, 4).applyTo(control);
    Button execute = new Button(control, SWT.PUSH);
    execute.setText("Execute");
    execute.addListener(SWT.Selection, e -> execute());
    SashForm sash = new SashForm(control, SWT.VERTICAL);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(sash);
    editor = new SourceViewer(sash, null, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
    editor.configure(new SourceViewerConfiguration() {
      @Override
      public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
        ContentAssistant assistant = new ContentAssistant();
        assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
        // Besides manual calls, the assistant opens by itself 300 ms after the user types a
        // character that the processor declares as a trigger.
        assistant.enableAutoActivation(true);
        assistant.setAutoActivationDelay(300);
        return assistant;
      }
    });
    editor.setDocument(new Document());
    editor.getTextWidget().setFont(JFaceResources.getTextFont());
    // Ctrl+Space opens the proposals by hand (MOD1 is Cmd on a Mac). Setting doit to false keeps
    // the space out of the text.
    editor.getTextWidget().addListener(SWT.KeyDown, e -> {
      if (e.character == ' ' && (e.stateMask & SWT.MOD1) != 0) {
        e.doit = false;
        editor.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
      }
    });
    output = new Text(sash, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
    output.setFont(JFaceResources.getTextFont());
    // The editor gets one third of the height and the output two thirds.
    sash.setWeights(1, 2);
  }

  public Control getControl() {
    return control;
  }

  @Override
  public Connection getConnection() {
    return connection;
  }

  public SourceViewer getEditor() {
    return editor;
  }

  public MegaShellContentAssistProcessor getProcessor() {
    return processor;
  }

  public String getOutput() {
    return output.getText();
  }

  /** Runs the editor's selection, or all its text when nothing is selected. */
  public void execute() {
    String selection = editor.getTextWidget().getSelectionText();
    // With an empty selection the whole document runs; selecting one line of three runs only that
    // line.
    String command = selection.isEmpty() ? editor.getDocument().get() : selection;
    // Shown at once, until the shell's answer replaces it.
    output.setText("Running...");
    shell.execute(command, result -> {
      // asyncExec posts the update to the display's UI thread, whichever thread calls back. The
      // disposed check skips it when the tab closed before the answer came.
      output.getDisplay().asyncExec(() -> {
        if (!output.isDisposed())
          output.setText(result.getText());
      });
      return null;
    });
  }
}
