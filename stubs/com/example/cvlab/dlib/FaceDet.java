/*
 * Stand-in for com.example.cvlab.dlib.FaceDet, a native face and landmark detector that no
 * registry here serves. It finds skin-coloured regions instead of real faces: each 4-connected
 * region of skin pixels larger than 1% of the image is one face, and the landmark model's points
 * (one "x y" pair a line, each in 0..1 of a face's bounds) are placed in that region's bounds.
 */
package com.example.cvlab.dlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class FaceDet {
    private final List<PointF> modelPoints = new ArrayList<>();

    public FaceDet(String landmarkModelPath) {
        try (BufferedReader reader = new BufferedReader(new FileReader(landmarkModelPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] pair = line.trim().split("\\s+");
                if (pair.length == 2)
                    modelPoints.add(new PointF(Float.parseFloat(pair[0]), Float.parseFloat(pair[1])));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The faces in the bitmap, left to right; an empty list when there is none. */
    public List<VisionDetRet> detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        List<Rect> regions = new ArrayList<>();
        boolean[] visited = new boolean[pixels.length];
        int[] stack = new int[pixels.length];
        for (int start = 0; start < pixels.length; start++) {
            if (visited[start] || !isSkin(pixels[start]))
                continue;
            // Flood fill from start; the bounds are inclusive.
            Rect bounds = new Rect(start % width, start / width, start % width, start / width);
            int size = 0;
            int top = 0;
            stack[top++] = start;
            visited[start] = true;
            while (top > 0) {
                int index = stack[--top];
                int x = index % width;
                int y = index / width;
                size++;
                bounds.union(x, y);
                int[] neighbours = {x > 0 ? index - 1 : -1, x < width - 1 ? index + 1 : -1,
                        y > 0 ? index - width : -1, y < height - 1 ? index + width : -1};
                for (int next : neighbours) {
                    if (next >= 0 && !visited[next] && isSkin(pixels[next])) {
                        visited[next] = true;
                        stack[top++] = next;
                    }
                }
            }
            if (size * 100 > pixels.length)
                regions.add(bounds);
        }
        regions.sort((a, b) -> Integer.compare(a.left, b.left));

        List<VisionDetRet> faces = new ArrayList<>();
        for (Rect region : regions) {
            ArrayList<Point> landmarks = new ArrayList<>();
            for (PointF point : modelPoints) {
                landmarks.add(new Point(region.left + Math.round(point.x * (region.right - region.left)),
                        region.top + Math.round(point.y * (region.bottom - region.top))));
            }
            faces.add(new VisionDetRet(landmarks));
        }
        return faces;
    }

    private static boolean isSkin(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }
}
