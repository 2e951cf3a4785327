/*
 * Stand-in for com.example.cvlab.dlib.FaceMorph, the native face swap of a library that no
 * registry here serves. Each transfer maps the source face's landmark bounds onto the destination
 * face's with a Matrix and draws only inside the outline (convex hull) of the destination face's
 * landmarks; the rest of the picture stays as it was.
 */
package com.example.cvlab.dlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class FaceMorph {

    /** In dst, face 1's place gets face 2's pixels of src and face 2's place gets face 1's. */
    public void faceSwapOnePhoto(ArrayList<Point> landmarks1, ArrayList<Point> landmarks2, Bitmap src, Bitmap dst) {
        // src may be dst itself, so both transfers read from a copy taken before drawing.
        Bitmap original = src.copy(src.getConfig(), false);
        Canvas canvas = new Canvas(dst);
        transfer(canvas, original, landmarks2, landmarks1);
        transfer(canvas, original, landmarks1, landmarks2);
        original.recycle();
    }

    /** result becomes src with face 1's place holding target's face 2. */
    public void facemorph(ArrayList<Point> landmarks1, ArrayList<Point> landmarks2, Bitmap src, Bitmap target, Bitmap result) {
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        transfer(canvas, target, landmarks2, landmarks1);
    }

    private static void transfer(Canvas canvas, Bitmap source, List<Point> from, List<Point> to) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(bounds(from), bounds(to), Matrix.ScaleToFit.FILL);
        canvas.save();
        canvas.clipPath(outline(to));
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }

    private static RectF bounds(List<Point> points) {
        RectF bounds = new RectF(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);
        for (Point point : points)
            bounds.union(point.x, point.y);
        return bounds;
    }

    /** The convex hull of the points (Andrew's monotone chain) as a closed path. */
    private static Path outline(List<Point> points) {
        List<Point> sorted = new ArrayList<>(points);
        sorted.sort((a, b) -> a.x != b.x ? Integer.compare(a.x, b.x) : Integer.compare(a.y, b.y));
        Point[] hull = new Point[2 * sorted.size()];
        int count = 0;
        for (int pass = 0; pass < 2; pass++) {
            int lower = count;
            for (int i = 0; i < sorted.size(); i++) {
                Point point = sorted.get(pass == 0 ? i : sorted.size() - 1 - i);
                while (count >= lower + 2 && cross(hull[count - 2], hull[count - 1], point) <= 0)
                    count--;
                hull[count++] = point;
            }
            count--;
        }
        Path path = new Path();
        path.moveTo(hull[0].x, hull[0].y);
        for (int i = 1; i < count; i++)
            path.lineTo(hull[i].x, hull[i].y);
        path.close();
        return path;
    }

    private static long cross(Point o, Point a, Point b) {
        return (long) (a.x - o.x) * (b.y - o.y) - (long) (a.y - o.y) * (b.x - o.x);
    }
}
