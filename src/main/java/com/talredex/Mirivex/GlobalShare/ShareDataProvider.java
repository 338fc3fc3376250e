package com.talredex.Mirivex.GlobalShare;

import com.talredex.Mirivex.GlobalShare.Model.ShareData;

/** A screen whose content can be shared: what is shared, and the ways it may be shared. */
public interface ShareDataProvider {
    /**
     * Asked when a way is chosen, not when the dialog opens, so it gives the data as of the tap.
     */
    ShareData getData();

    boolean isEmailEnabled();

    boolean isFacebookEnabled();

    boolean isSMSEnabled();

    boolean isTwitterEnabled();

    String getDialogTitle();
}
