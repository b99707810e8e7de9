/*
 * Workflow for a photo shared into the app; the base class opens the incoming Intent's data Uri.
 */
package com.dallaza.partypix.util;

import android.content.Intent;

import com.dallaza.partypix.ViewController;

public class PhotoWorkflowShareIntent extends PhotoWorkflow {

    public static int REQUEST_CODE = 3;

    PhotoWorkflowShareIntent(Intent data, ViewController viewController) {
        super(viewController, data.getData());
    }
}
