/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.draratro.drbd.reading2.android.graphics;

class TextureManager$1 {
}
