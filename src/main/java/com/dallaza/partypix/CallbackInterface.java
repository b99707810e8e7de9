/*
 * Declares a single callback that receives a boolean result when fired.
 */
package com.dallaza.partypix;

public interface CallbackInterface {

    void fire(boolean result);
}
