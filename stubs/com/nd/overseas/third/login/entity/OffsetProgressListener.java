// Stand-in for the sign-in SDK's third-party login entry (platform, label, icon), under the name the dialog imports.
package com.nd.overseas.third.login.entity;

public class OffsetProgressListener {
    private final Platform platform;
    private final String label;
    private final int iconResId;

    /** iconResId 0 means no icon. */
    public OffsetProgressListener(Platform platform, String label, int iconResId) {
        this.platform = platform;
        this.label = label;
        this.iconResId = iconResId;
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getLabel() {
        return label;
    }

    public int getIconResId() {
        return iconResId;
    }
}
