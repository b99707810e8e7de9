/*
 * Lists the kinds of upload failure, each bound to the string resource that describes it to the
 * user; getTextId hands that id on, for example to a dialog or toast.
 */
package com.dallaza.partypix.util;

import com.dallaza.partypix.R;

public enum Errors {
    NO_BITMAP_IN_WORKFLOW(R.string.error_no_bitmap_in_workflow),
    NOT_IN_PARTY_PIX_WIFI(R.string.error_not_in_party_pix_wifi),
    COULD_NOT_FIND_SERVER(R.string.error_could_not_find_server),
    FAILED_FTP_UPLOAD(R.string.error_failed_ftp_upload),
    NETWORK_UNAVAILABLE(R.string.error_network_unavailable),
    SENDING_FAILED(R.string.error_sending_failed),
    ;

    private final int textId;

    Errors(int textId) {
        this.textId = textId;
    }

    public int getTextId() {
        return textId;
    }
}
