package t3.dataman.gui.collection;

import t3.utils.document.Document;

/** A collection's validator, with its level and action; errorMessage is "" when it was read. */
public class ValidatorInfo {
  public Document validator = new Document("");
  public String validationLevel = "strict";
  public String validationAction = "error";
  public String errorMessage = "";
}
