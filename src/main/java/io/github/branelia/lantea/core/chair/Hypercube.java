package io.github.branelia.lantea.core.chair;

/**
 * An n-cube, computed for any n, with a perspective projection that takes it
 * down one dimension at a time.
 */
public final class Hypercube
{
    private final int dimensions;
    private final float[][] corners;
    private final int[][] edges;

    /** @param dimensions the dimension of the space the cube is in; its vertices are all of its sign vectors */
    public Hypercube(int dimensions)
    {
        this.dimensions = dimensions;

        // Bit k of a vertex index sets its sign on axis k. In three dimensions, vertex 5 is (1,
        // −1, 1).
        int count = 1 << dimensions;
        this.corners = new float[count][dimensions];
        for (int i = 0; i < count; i++)
            for (int k = 0; k < dimensions; k++)
                this.corners[i][k] = ((i >> k) & 1) == 1 ? 1.0F : -1.0F;

        // n·2ⁿ⁻¹ edges: every pair of vertices that differ in exactly one axis.
        this.edges = new int[dimensions * count / 2][];
        int n = 0;
        for (int i = 0; i < count; i++)
            for (int k = 0; k < dimensions; k++)
            {
                int j = i ^ (1 << k);
                // j > i keeps each edge once. The third entry is the axis the edge runs along.
                if (j > i) this.edges[n++] = new int[] { i, j, k };
            }
    }

    public int dimensions()
    {
        return this.dimensions;
    }

    public float[] corner(int index)
    {
        // A copy, so a caller can turn or project it without moving the cube.
        return this.corners[index].clone();
    }

    public int corners()
    {
        return this.corners.length;
    }

    public int[][] edges()
    {
        return this.edges;
    }

    /**
     * Rotates in the plane spanned by two axes. In n dimensions a rotation
     * happens in a plane rather than about an axis.
     */
    public static void turn(float[] point, int a, int b, double angle)
    {
        // a and b must be different axes. With the same axis, the point is scaled instead of
        // turned.
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float x = point[a];
        float y = point[b];

        point[a] = x * cos - y * sin;
        point[b] = x * sin + y * cos;
    }

    /**
     * Collapses the last dimension: a point whose last coordinate is {@code w}
     * is scaled by {@code distance / (distance - w)}, so the far cell of a
     * tesseract is drawn inside the near one.
     */
    public static float[] project(float[] point, float distance)
    {
        // distance must exceed the last coordinate, or the scale divides by zero or flips. With a
        // distance of 3, w = 1 scales by 1.5 and w = −1 by 0.75.
        float scale = distance / (distance - point[point.length - 1]);

        float[] down = new float[point.length - 1];
        for (int k = 0; k < down.length; k++) down[k] = point[k] * scale;
        return down;
    }
}
