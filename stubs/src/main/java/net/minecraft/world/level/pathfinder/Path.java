// Part of the stand-in for the game.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }
    public boolean notStarted() { return nextNodeIndex <= 0; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    @Nullable public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public Node getNode(int index) { return nodes.get(index); }
    public void truncateNodes(int length) { while (nodes.size() > length) nodes.remove(nodes.size() - 1); }
    public void replaceNode(int index, Node node) { nodes.set(index, node); }
    public int getNodeCount() { return nodes.size(); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public void setNextNodeIndex(int index) { nextNodeIndex = index; }
    public Node getNextNode() { return nodes.get(nextNodeIndex); }
    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex).asBlockPos(); }
    public BlockPos getNodePos(int index) { return nodes.get(index).asBlockPos(); }
    @Nullable public Node getPreviousNode() { return nextNodeIndex > 0 ? nodes.get(nextNodeIndex - 1) : null; }
    public BlockPos getTarget() { return target; }
    public boolean canReach() { return reached; }
    /**
     * This is the straight-line distance from the last node, worked out on each call; Minecraft
     * stores the Manhattan distance once, when the path is made.
     */
    public float getDistToTarget() { Node end = getEndNode(); return end == null ? Float.MAX_VALUE : end.distanceTo(target); }

    @Override
    public String toString() { return "Path(length=" + nodes.size() + ")"; }
}
