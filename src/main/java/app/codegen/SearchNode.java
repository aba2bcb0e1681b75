/*
 * A search-tree node. id, owner and cost are set on construction, and attachParent links the node
 * under a parent. The node then inherits the parent's counters and sits one level deeper.
 */
package app.codegen;

import app.frame.Packet;

public final class SearchNode {
    SearchNode parent;
    int depth;
    int score;
    int weight;
    int bound;
    int mark;
    int limit;
    int total;
    int id;
    Packet owner;
    int cost;


    public SearchNode(final int id, final Packet owner, final int cost) {
        this.id = id;
        this.owner = owner;
        this.cost = cost;
    }


    public final void attachParent(final SearchNode parent) {
        // Cost accumulates along the path: own cost 3 under a parent of 7 becomes 10. Calling this
        // again adds the new parent's cost on top.
        this.cost += parent.cost;
        this.parent = parent;
        this.depth = parent.depth + 1;
        this.score = parent.score;
        this.weight = parent.weight;
        this.bound = parent.bound;
        this.mark = parent.mark;
        this.limit = parent.limit;
        this.total = parent.total;
    }
}
