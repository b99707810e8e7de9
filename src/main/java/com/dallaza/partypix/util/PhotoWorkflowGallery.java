/*
 * Workflow for a gallery pick; the base class opens the result Intent's data Uri.
 */
package com.dallaza.partypix.util;

import android.content.Intent;

import com.dallaza.partypix.ViewController;

public class PhotoWorkflowGallery extends PhotoWorkflow {

    public static int REQUEST_CODE = 2;

    PhotoWorkflowGallery(Intent data, ViewController viewController) {
        super(viewController, data.getData());
    }

}
