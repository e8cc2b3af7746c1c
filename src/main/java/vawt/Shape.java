/*
 * Anything drawable or clippable gives its outline as an Android path.
 */
package vawt;

public interface Shape {
    android.graphics.Path toPath();
}
