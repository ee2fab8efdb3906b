/*
 * Holds a saved connection's id, name, host and port, and turns them into one tab-separated line
 * and back. The id is fixed once made, while name, host and port can be edited in place.
 */
package t3.utils.connman;

import java.util.UUID;

/** A saved connection: its id, the name the user gave it, and the server's host and port. */
public class ConnectionInfo {
  private final UUID id;
  private String name;
  private String host;
  private int port;

  public ConnectionInfo(UUID id, String name, String host, int port) {
    this.id = id;
    this.name = name;
    this.host = host;
    this.port = port;
  }

  public ConnectionInfo(String name, String host, int port) {
    this(UUID.randomUUID(), name, host, port);
  }

  public UUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  /** One tab-separated line: id, name, host, port. */
  public String toLine() {
    // Tabs in the name become spaces, so the line still splits into exactly four fields.
    return id + "\t" + name.replace('\t', ' ') + "\t" + host + "\t" + port;
  }

  public static ConnectionInfo fromLine(String line) {
    // Expects the four fields that toLine writes; a malformed id, a non-numeric port or too few
    // fields throws.
    String[] parts = line.split("\t");
    return new ConnectionInfo(UUID.fromString(parts[0]), parts[1], parts[2], Integer.parseInt(
      parts[3]));
  }

  @Override
  public String toString() {
    return name + " (" + host + ":" + port + ")";
  }
}
