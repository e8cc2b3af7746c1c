/*
 * Wraps an Android path as a Shape; toPath returns a fresh copy on every call.
 */
package vawt;

/**
 * Shape backed by an Android path.
 */
public class PathShape implements Shape {
    final android.graphics.Path p;
    public PathShape(android.graphics.Path p) { this.p = p; }
    @Override public android.graphics.Path toPath() { return new android.graphics.Path(p); }
}
