/*
 * Groups the enums shared across the app: Wi-Fi and device states, head types, user levels, device
 * reply states, dialog modes and the message codes passed between handlers.
 */
package norrario.firmware_update;

public interface Constants {


    enum WifiState {
        IDLE,
        SCANNING,
        CONNECTING,
        AUTHENTICATING,
        OBTAINING_IPADDR,
        CONNECTED,
        SUSPENDED,
        DISCONNECTING,
        DISCONNECTED,
        FAILED,
        BLOCKED,
        VERIFYING_POOR_LINK,
        CAPTIVE_PORTAL_CHECK,
        UNKNOWN
    }

    enum Wifi_Adapter_State {
        ENABLED,
        DISABLED
    }

    enum Wifi_device_state {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        UNKNOWN
    }

    enum head_type {
        ZOOM,
        PRO_CUTTER
    }


    /**
     * BackgroundHandler compares the login level with SERVICE to suppress password-error messages.
     */
    enum user_level {
        USER,
        SETTER,
        OEM,
        SERVICE,
        MANU
    }

    /**
     * Device acknowledgement states. The firmware upload waits for OK, resends on BUSY and ERR,
     * aborts on TOUT, and treats END after the last frame as completion.
     */
    enum pcStates{
     BUSY,
     OK,
     ERR,
     TOUT,
     END,
     FLASH,
     UNDEFINDED
    }

    enum mode{
        USER,
        OEM
    }

    /**
     * Handlers send ordinal() as Message.what and map it back with values()[what], so inserting or
     * reordering entries changes every code after it. Out-of-range codes become INVALID.
     */
    enum What {INVALID,
    OPEN_SOCKET,
    DISCONNECT_FROM_DEVICE,
    ABORT_CONNECTION,
    CONFIG_DEVICE,
    CONNECT_TO_CONFIGURED_DEVICE,
    UPDATE_SOCKET_STATE,
    UPDATE_PROGRESS,
    STARTUP_PROGRESS,
    TRANSMISSION_END,
    SEND,
    CLOSE_SOCKET,
    UPDATE_CONNECTION_STATE,
    SEND_FIRMWARE,
    PC_FIRMWARE_VERSION,
    ED_FIRMWARE_VERSION,
    TIMEOUT_EXCEPTION,
    LOGIN,
    LOGIN_OK,
    GET_INIT_FILE,
    READ_MAGIC_KEY,
    LOGIN_PASSWORD_ERROR,
    SOCKET_ERROR_MESSAGE,
    EMERGENCY_INIT,
    SWITCH_TO_LOGIN,
    SOCKET_CLOSED,
    OCCUPIED,
    READ_FIRMWAREVERSION_XML,
    READ_FIRMWAREVERSION,
    GOT_FIRMWAREVERSION,
    UPDATELOCATION,
    WIFI_DISCONNECTED
}
}
