/*
 * Holds a mutable integer column and row pair, nothing more.
 */
package com.cyrolor.andromedia.cache;

public class Point2 {

    public int column;
    public int row;

    public Point2(int column, int row) {
        this.column = column;
        this.row = row;
    }

}
