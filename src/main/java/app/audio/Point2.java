/*
 * Integer x and y pair kept in mutable package-private fields.
 */
package app.audio;

public class Point2 {
    int x;
    int y;
}
