package t3.utils;

import org.apache.commons.math3.util.Pair;

import t3.utils.document.Document;

public final class Index {
  private Index() {
  }

  /** An index as the user edits it: its keys and its options, each a document. */
  public static class IndexInfo {
    /** The languages of text indexes: the name shown and the value MongoDB takes. */
    @SuppressWarnings("unchecked")
    public static final Pair<String, String>[] TEXT_LANGUAGES = new Pair[] {
      new Pair<>("Danish", "danish"), new Pair<>("Dutch", "dutch"),
      new Pair<>("English", "english"), new Pair<>("Finnish", "finnish"),
      new Pair<>("French", "french"), new Pair<>("German", "german"),
      new Pair<>("Hungarian", "hungarian"), new Pair<>("Italian", "italian"),
      new Pair<>("Norwegian", "norwegian"), new Pair<>("Portuguese", "portuguese"),
      new Pair<>("Romanian", "romanian"), new Pair<>("Russian", "russian"),
      new Pair<>("Spanish", "spanish"), new Pair<>("Swedish", "swedish"),
      new Pair<>("Turkish", "turkish"), new Pair<>("None", "none") };

    private Document docFields = new Document("");
    private Document docOptions = new Document("");

    public Document getDocFields() {
      return docFields;
    }

    public void setDocFields(Document docFields) {
      this.docFields = docFields;
    }

    public Document getDocOptions() {
      return docOptions;
    }

    public void setDocOptions(Document docOptions) {
      this.docOptions = docOptions;
    }
  }
}
