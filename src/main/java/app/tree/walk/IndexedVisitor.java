package app.tree.walk;

/**
 * Used with {@link NodeVisitor}s to keep track of visited node's depth level.
 */
public interface IndexedVisitor
{
    /**
     * Receives a node's index together with the depth level it was visited at.
     */
    public void visit(int index, int level) throws Exception;
}
