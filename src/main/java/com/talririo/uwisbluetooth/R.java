package com.talririo.uwisbluetooth;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int deepOrange = 0x7f05003b;
        public static int deepSeaBlue = 0x7f05003c;
        public static int iceWhite = 0x7f05006d;
        public static int lunarGrey = 0x7f05006e;
        public static int radiantGreen = 0x7f050307;
        public static int tint25 = 0x7f050314;
        public static int tint50 = 0x7f050315;

        private color() {}
    }

    public static final class dimen {
        public static int horizontal_padding = 0x7f07009a;
        public static int vertical_padding = 0x7f070324;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_connected = 0x7f0800a4;
        public static int ic_disconnected = 0x7f0800a5;
        public static int ic_receiving = 0x7f0800ae;

        private drawable() {}
    }

    public static final class font {
        public static int blender_pro = 0x7f090000;
        public static int blender_pro_bold = 0x7f090001;
        public static int blender_pro_book = 0x7f090002;
        public static int simplon = 0x7f090003;
        public static int simplon_bold = 0x7f090004;
        public static int simplon_regular = 0x7f090005;

        private font() {}
    }

    public static final class id {
        public static int altitude = 0x7f0a004d;
        public static int bond_state = 0x7f0a0060;
        public static int canisterPressure = 0x7f0a006a;
        public static int depth = 0x7f0a0096;
        public static int device_address = 0x7f0a009c;
        public static int device_list = 0x7f0a009d;
        public static int device_name = 0x7f0a009e;
        public static int dgpsAge = 0x7f0a009f;
        public static int dgpsAgeField = 0x7f0a00a0;
        public static int dgpsStation = 0x7f0a00a1;
        public static int dgpsStationField = 0x7f0a00a2;
        public static int disconnect_button = 0x7f0a00aa;
        public static int discover_button = 0x7f0a00ab;
        public static int discovery_state = 0x7f0a00ac;
        public static int geoidalSeparation = 0x7f0a00d9;
        public static int gpsQuality = 0x7f0a00dd;
        public static int hdop = 0x7f0a00e3;
        public static int latitude = 0x7f0a00fd;
        public static int launch_navigator_button = 0x7f0a00fe;
        public static int longitude = 0x7f0a0109;
        public static int name = 0x7f0a0146;
        public static int numSatellites = 0x7f0a0159;
        public static int speed = 0x7f0a01b2;
        public static int status = 0x7f0a01c3;
        public static int temperature = 0x7f0a01d7;
        public static int time = 0x7f0a01e8;
        public static int trackMagnetic = 0x7f0a01f0;
        public static int trackTrue = 0x7f0a01f1;

        private id() {}
    }

    public static final class layout {
        public static int activity_device_list = 0x7f0d001c;
        public static int activity_receive = 0x7f0d001d;
        public static int device_list_item = 0x7f0d002e;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {}
    }

    public static final class string {
        public static int altitude = 0x7f11001b;
        public static int app_name = 0x7f11001d;
        public static int bluetooth_disabled = 0x7f11001f;
        public static int bluetooth_not_supported = 0x7f110020;
        public static int bluetooth_permission_required = 0x7f110021;
        public static int cancel = 0x7f11002f;
        public static int canisterPressure = 0x7f110030;
        public static int confirm_back = 0x7f110047;
        public static int connected_to_device = 0x7f110048;
        public static int connecting_to_device = 0x7f110049;
        public static int connection_lost = 0x7f11004a;
        public static int coord_format = 0x7f11004b;
        public static int degrees = 0x7f11004c;
        public static int depth = 0x7f11004d;
        public static int dgps_age = 0x7f11004e;
        public static int dgps_fix = 0x7f11004f;
        public static int dgps_station = 0x7f110050;
        public static int disconnect = 0x7f110051;
        public static int disconnected_device = 0x7f110052;
        public static int disconnected_from_device = 0x7f110053;
        public static int discovering_supported_devices = 0x7f110054;
        public static int error_connecting = 0x7f110056;
        public static int fix_time = 0x7f11005b;
        public static int geoidal_separation = 0x7f11005c;
        public static int gps_fix = 0x7f11005d;
        public static int gps_quality = 0x7f11005e;
        public static int hdop = 0x7f11005f;
        public static int invalid_pairing_state = 0x7f110062;
        public static int latitude = 0x7f110064;
        public static int launch_navigator = 0x7f110065;
        public static int location_access_not_granted = 0x7f110066;
        public static int location_format = 0x7f110067;
        public static int longitude = 0x7f110068;
        public static int magnetic_track = 0x7f110079;
        public static int missing_or_outdated_play_services = 0x7f110090;
        public static int mock_locations_disabled = 0x7f110091;
        public static int mock_locations_still_disabled = 0x7f110092;
        public static int name = 0x7f1100d1;
        public static int no_fix = 0x7f1100d2;
        public static int no_supported_devices_discovered = 0x7f1100d3;
        public static int num_satellites = 0x7f1100d4;
        public static int ok = 0x7f1100d5;
        public static int open_developer_options = 0x7f1100d6;
        public static int paired = 0x7f1100d7;
        public static int pairing = 0x7f1100d8;
        public static int placeholder = 0x7f1100de;
        public static int preferences_name = 0x7f1100df;
        public static int receiving_location = 0x7f1100e0;
        public static int reconnected = 0x7f1100e1;
        public static int reconnecting_to_device = 0x7f1100e2;
        public static int rediscover = 0x7f1100e3;
        public static int speed = 0x7f1100ea;
        public static int supported_devices_discovered = 0x7f1100ec;
        public static int temperature = 0x7f1100ed;
        public static int true_track = 0x7f1100ee;
        public static int unit_value = 0x7f1100ef;
        public static int unit_value_no_space = 0x7f1100f0;
        public static int waiting_for_location_fix = 0x7f1100f1;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_Button = 0x7f12000c;
        public static int AppTheme_DeviceList = 0x7f12000d;
        public static int AppTheme_ListItem = 0x7f12000e;
        public static int AppTheme_ListItem_Heading = 0x7f12000f;
        public static int AppTheme_ListItem_Info = 0x7f120010;
        public static int AppTheme_NmeaField = 0x7f120011;
        public static int AppTheme_NmeaField_Heading = 0x7f120012;
        public static int AppTheme_NmeaField_Value = 0x7f120013;
        public static int AppTheme_Status = 0x7f120014;

        private style() {}
    }
}
