// Stand-in for Mojang's VertexSorting.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;
import org.joml.Vector3f;

/** Orders primitives back to front by their centroids. */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0, 0, 0);

    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(float x, float y, float z) {
        Vector3f from = new Vector3f(x, y, z);
        return centroids -> IntStream.range(0, centroids.length).boxed()
                .sorted(Comparator.comparingDouble(i -> -from.distanceSquared(centroids[(int) i])))
                .mapToInt(Integer::intValue).toArray();
    }
}
