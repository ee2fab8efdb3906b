/*
 * Shows open connections as a JFace tree whose input is a List of connection nodes. The anonymous
 * content provider finds each node's children and parent from its type. Before replacing the
 * input, a caller can record a database and collection with setPreviousSelection. When the new
 * input arrives, inputChanged schedules restoreSelection, which expands that database, selects the
 * collection and then forgets it.
 */
package t3.dataman.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connectiontreemodel.IndexNode;
import t3.utils.connectiontreemodel.ReplicaSetNode;

/**
 * The tree of open connections: each connection's databases (and replica set), each database's
 * collections, each collection's indexes.
 */
public class OpenConnectionsTree {
  private final TreeViewer viewer;
  private String previousDatabase;
  /**
   * A null previousCollection means there is nothing to restore; restoreSelection sets it back to
   * null after each try.
   */
  private String previousCollection;

  public OpenConnectionsTree(Composite parent) {
    viewer = new TreeViewer(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    viewer.setLabelProvider(new LabelProvider());
    viewer.setContentProvider(new ITreeContentProvider() {
      @Override
      public Object[] getElements(Object input) {
        // Top-level items are the list's elements; any other input gives an empty tree.
        return input instanceof List ? ((List<?>) input).toArray() : new Object[0];
      }

      @Override
      public Object[] getChildren(Object element) {
        List<Object> children = new ArrayList<>();
        if (element instanceof ConnectionNode) {
          children.addAll(((ConnectionNode) element).getDatabases());
          // The replica set node, when there is one, comes after all the databases.
          if (((ConnectionNode) element).getReplicaSetNode() != null)
            children.add(((ConnectionNode) element).getReplicaSetNode());
        } else if (element instanceof DatabaseNode) {
          children.addAll(((DatabaseNode) element).getCollections());
        } else if (element instanceof CollectionNode) {
          children.addAll(((CollectionNode) element).getIndexes());
        } else if (element instanceof ReplicaSetNode) {
          children.addAll(((ReplicaSetNode) element).getMembers());
        }
        return children.toArray();
      }

      @Override
      public Object getParent(Object element) {
        if (element instanceof DatabaseNode)
          return ((DatabaseNode) element).getParent();
        if (element instanceof CollectionNode)
          return ((CollectionNode) element).getParent();
        if (element instanceof IndexNode)
          return ((IndexNode) element).getParent();
        if (element instanceof ReplicaSetNode)
          return ((ReplicaSetNode) element).getParent();
        // Connection nodes, and any type not listed, have no parent and so are treated as roots.
        return null;
      }

      @Override
      public boolean hasChildren(Object element) {
        // Builds the full child list just to test whether it has any entries, so it costs as much
        // as getChildren.
        return getChildren(element).length > 0;
      }

      /** A new input gets the collection selected before, if one was set. */
      @Override
      public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        if (newInput != null && previousCollection != null)
          viewer.getControl().getDisplay().asyncExec(OpenConnectionsTree.this::restoreSelection);
      }
    });
  }

  public TreeViewer getConnTreeViewer() {
    return viewer;
  }

  /** The collection to select again once the tree's content is replaced. */
  public void setPreviousSelection(String database, String collection) {
    previousDatabase = database;
    previousCollection = collection;
  }

  private void restoreSelection() {
    // This runs later, so by then the tree may be disposed or hold some other input.
    if (viewer.getControl().isDisposed() || !(viewer.getInput() instanceof List))
      return;
    for (Object o : (List<?>) viewer.getInput()) {
      // Each input element is taken to be a connection node. A connection without the database, or
      // a database without the collection, gives null and is skipped.
      DatabaseNode databaseNode = ((ConnectionNode) o).getDatabase(previousDatabase);
      CollectionNode collectionNode = databaseNode == null ? null : databaseNode.getCollection(
        previousCollection);
      if (collectionNode != null) {
        viewer.setExpandedState(databaseNode, true);
        viewer.setSelection(new StructuredSelection(collectionNode), true);
        // The first connection that has the collection wins, so when two connections share the
        // same names, only the first is selected.
        break;
      }
    }
    // Cleared even when nothing matched, so a later input change doesn't try again.
    previousCollection = null;
  }
}
