package t3.dataman.gui;

import t3.utils.connman.Connection;

/** A tab that works on one connection; closing the connection closes it. */
public interface ConnectionView {
  Connection getConnection();
}
