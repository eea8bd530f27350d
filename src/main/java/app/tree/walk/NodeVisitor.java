package app.tree.walk;

import app.source.CalendarSource;

/**
 * A visitor interface that passes along a node with it's parent.
 */
public interface NodeVisitor
{
    /**
     * parent is the node's parent source; the visitor receives the index with a depth level.
     */
    public void visit(int index, CalendarSource node, CalendarSource parent, IndexedVisitor visitor) throws Exception;
}
