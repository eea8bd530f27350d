package app.tree.walk;

/**
 * Receives the resolution a {@link NodeVisitor} chose for a conflict.
 */
public interface IndexedVisitor
{
    /**
     * Receives a conflict's id with the chosen resolution: 1 keeps the first side, 2 the second, 3 leaves both, 4 stops.
     */
    public void visit(int conflictId, int choice) throws Exception;
}
