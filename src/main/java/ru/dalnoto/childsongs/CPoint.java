/*
 * A mutable pair of integer x and y coordinates.
 */
package ru.dalnoto.childsongs;

public class CPoint {
    public int x;
    public int y;

    public CPoint() {}
    public CPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
