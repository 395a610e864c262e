/*
 * Gathers the app's shared constants as static final fields: string keys named PREF_*, the text
 * names of content source types, scale and transition type names, item option names, and a default
 * motion inactivity timeout. Each value is a fixed string or number used wherever the constant is
 * referenced, so changing one changes it for all of those uses at once.
 */
package com.soldavan.player;

public class Constants {
    public static final int DEFAULT_MOTION_INACTIVITY_TIMEOUT = 10000;

    /**
     * Several keys in this block use camelCase values without the pref_ prefix (app_version,
     * activationCode, registrationKey, encryptedRegistrationKey, isRegistered, serviceUrl), unlike
     * most of the keys below.
     */
    public static final String PREF_APP_VERSION = "app_version";
    public static final String PREF_ACTIVATION_CODE = "activationCode";
    public static final String PREF_REGISTRATION_KEY = "registrationKey";
    public static final String PREF_ENCRYPTED_REGISTRATION_KEY = "encryptedRegistrationKey";
    public static final String PREF_IS_REGISTERED = "isRegistered";
    public static final String PREF_SERVICE_URL = "serviceUrl";
    /**
     * Base addresses (scheme, host and port, no path) of the weather observations service and of
     * the weather icons. Unset, the services' own addresses are used.
     */
    public static final String PREF_WEATHER_URL = "pref_weather_url";
    public static final String PREF_WEATHER_ICON_URL = "pref_weather_icon_url";
    public static final String PREF_WIFI_ENABLE_OVERRIDE = "pref_wifi_enable_override";
    public static final String PREF_ENABLE_PRINTING = "pref_enable_printing";
    public static final String PREF_ENABLE_TELNET = "pref_enable_telnet";
    public static final String PREF_TELNET_HOSTNAME = "pref_telnet_hostname";
    public static final String PREF_TELNET_USERNAME = "pref_telnet_username";
    public static final String PREF_TELNET_PASSWORD = "pref_telnet_password";
    public static final String PREF_BRIGHTNESS = "pref_brightness";
    public static final String PREF_VOLUME = "pref_volume";
    public static final String PREF_ENABLE_SYNCHRONIZE = "pref_enable_synchronize";
    public static final String PREF_EXCLUDE_SNAPS = "pref_exclude_snaps";
    /**
     * The constant's name and its value differ in form: PREF_REG_ID holds "fcm_reg_id", which has
     * no pref_ prefix.
     */
    public static final String PREF_REG_ID = "fcm_reg_id";
    public static final String PREF_PASSWORD = "pref_password";
    public static final String PREF_ENABLE_PASSWORD = "pref_enable_password";
    public static final String PREF_CAMERA = "pref_camera";
    public static final String PREF_CAMERA_MODE = "pref_camera_mode";
    public static final String PREF_ENABLE_NTP = "pref_enable_ntp";
    public static final String PREF_NTP_HOSTNAME = "pref_ntp_hostname";
    public static final String PREF_ENABLE_NTP_SERVER = "pref_enable_ntp_server";
    public static final String PREF_PLAY_SERVICES_COUNT = "pref_play_services_count";
    public static final String PREF_PAIRING = "pref_pairing";
    public static final String PREF_ENABLE_BEACON_LISTENER = "pref_enable_beacon_listener";
    public static final String PREF_BEACON_MIN_DISTANCE = "pref_beacon_min_distance";
    public static final String PREF_DISABLE_SYSTEMBAR = "pref_disable_systembar";
    public static final String PREF_ENABLE_SERIAL = "pref_enable_serial";
    public static final String PREF_ENABLE_WATCHDOG = "pref_enable_watchdog";
    public static final String PREF_SERIAL_DEVICE = "pref_serial_device";
    /**
     * PREF_DEPLOY_CONFIG's value, "deployconfig", also has no pref_ prefix.
     */
    public static final String PREF_DEPLOY_CONFIG = "deployconfig";
    public static final String PREF_ENABLE_CROSSWALK = "pref_enable_crosswalk";
    /**
     * Base addresses of the ad services (scheme, host and port, no path). Unset, the services' own
     * addresses are used.
     */
    public static final String PREF_VISTAR_MEDIA_URL = "pref_vistar_media_url";
    public static final String PREF_PLACE_EXCHANGE_URL = "pref_place_exchange_url";

    /**
     * Source type names are exact, capitalized strings such as "WebPage" and "VistarMediaEx";
     * VistarMedia and VistarMediaEx are two distinct values.
     */
    public static final String SOURCE_TYPE_IMAGE = "Image";
    public static final String SOURCE_TYPE_VIDEO = "Video";
    public static final String SOURCE_TYPE_FLASH = "Flash";
    public static final String SOURCE_TYPE_WEBPAGE = "WebPage";
    public static final String SOURCE_TYPE_YOUTUBE = "YouTube";
    public static final String SOURCE_TYPE_RSS = "Rss";
    public static final String SOURCE_TYPE_TEMPLATE = "Template";
    public static final String SOURCE_TYPE_GADGET = "Gadget";
    public static final String SOURCE_TYPE_VISTAR_MEDIA = "VistarMedia";
    public static final String SOURCE_TYPE_VISTAR_MEDIA_EX = "VistarMediaEx";
    public static final String SOURCE_TYPE_PLACE_EXCHANGE = "PlaceExchange";
    public static final String SOURCE_TYPE_COMMAND = "Command";
    public static final String SOURCE_TYPE_AUDIO = "Audio";
    public static final String SOURCE_TYPE_SVG = "Svg";

    /**
     * Scale and transition type names, paired by name with OPTION_SCALE_TYPE and
     * OPTION_TRANSITION_TYPE below.
     */
    public static final String SCALE_TYPE_FILL = "Fill";
    public static final String SCALE_TYPE_CENTER = "Center";

    public static final String TRANSITION_TYPE_FADE = "Fade";
    
    /**
     * Option names; each value is the constant's suffix written in CamelCase, so OPTION_SCALE_TYPE
     * holds "ScaleType".
     */
    public static final String OPTION_LOOPING = "Looping";
    public static final String OPTION_SCALE_TYPE = "ScaleType";
    public static final String OPTION_TRANSITION_TYPE = "TransitionType";
    public static final String OPTION_VOLUME = "Volume";
    public static final String OPTION_VAST_TAG = "VastTag";
}
