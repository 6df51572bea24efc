/*
 * Declares an empty public class in the screen-share package, with no fields or methods.
 */
package com.elveRel.Data.ScreenShare;

public class SessionControl {
}
