/*
 * Declares integer resource identifiers as compile-time constants in a nested IntegerResources
 * class, for use wherever an integer resource id is expected.
 */
package com.brirato.vyslib;

public final class ResourceIds {
    public static final class IntegerResources {
        public static final int abc_config_activityDefaultDur = 2131689472;
        public static final int abc_config_activityShortDur = 2131689473;
        public static final int cancel_button_image_alpha = 2131689474;
        public static final int debug = 2131689475;
        public static final int google_play_services_version = 2131689476;
        public static final int status_bar_notification_info_maxnum = 2131689477;
    }
}
