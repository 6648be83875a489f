/*
 * Measures distances and angles between float points in the plane. Point and Vector are plain
 * mutable holders whose fields callers change directly, and Vector.add changes the vector in
 * place.
 */
package nz.co.meldavia.android.util;

/**
 * Plane geometry helpers. Angles are in radians.
 */
public class JSAGeometryUtil {

    public static class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Point(Point point) {
            this(point.x, point.y);
        }
    }

    public static class Vector {
        public float x;
        public float y;

        public Vector() {
        }

        /**
         * The vector from one point to the other.
         */
        public Vector(Point from, Point to) {
            // The vector points from 'from' to 'to'; from (1,1) to (4,5) gives (3,4).
            x = to.x - from.x;
            y = to.y - from.y;
        }

        public void add(Vector vector) {
            x += vector.x;
            y += vector.y;
        }
    }

    public static double distance(Point point1, Point point2) {
        // hypot avoids overflow in the squares; for (0,0) and (3,4) it gives 5.
        return Math.hypot(point2.x - point1.x, point2.y - point1.y);
    }

    /**
     * @return the distance of the point from the line through the two line points (from the first line point if they
     * are the same)
     */
    public static double perpendicularDistance(Point point, Point linePoint1, Point linePoint2) {
        final double length = distance(linePoint1, linePoint2);
        if (length == 0.0) {
            return distance(point, linePoint1);
        }
        // Divides twice the triangle's area (the cross product) by the base length. Example: point
        // (0,1) and line (0,0)-(2,0) give |2·(0−1) − 0·0| / 2 = 1. The distance is to the infinite
        // line, not to the segment.
        return Math.abs((linePoint2.x - linePoint1.x) * (linePoint1.y - point.y) - (linePoint1.x - point.x) * (linePoint2.y - linePoint1.y)) / length;
    }

    /**
     * @return the angle of the vector (x, y) from the x axis
     */
    public static double angleToPoint(double x, double y) {
        // atan2 takes y first and returns a value from -π to π; (0, 1) gives π/2 and (-1, 0) gives
        // π.
        return Math.atan2(y, x);
    }

    /**
     * @return the angle of the direction from the first point to the second
     */
    public static double angleToPoint(double x1, double y1, double x2, double y2) {
        return angleToPoint(x2 - x1, y2 - y1);
    }
}
