/*
 * Declares an empty class with no fields or methods.
 */
package com.priderio.app.smartheadset.android.entities;

public class SongList {

}
