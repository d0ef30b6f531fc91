package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int ambientEnabled = 2130968622;
        public static final int backgroundColor = 2130968639;
        public static final int cameraBearing = 2130968667;
        public static final int cameraMaxZoomPreference = 2130968668;
        public static final int cameraMinZoomPreference = 2130968669;
        public static final int cameraTargetLat = 2130968670;
        public static final int cameraTargetLng = 2130968671;
        public static final int cameraTilt = 2130968672;
        public static final int cameraZoom = 2130968673;
        public static final int latLngBoundsNorthEastLatitude = 2130968854;
        public static final int latLngBoundsNorthEastLongitude = 2130968855;
        public static final int latLngBoundsSouthWestLatitude = 2130968856;
        public static final int latLngBoundsSouthWestLongitude = 2130968857;
        public static final int liteMode = 2130968936;
        public static final int mapColorScheme = 2130968939;
        public static final int mapId = 2130968940;
        public static final int mapType = 2130968941;
        public static final int uiCompass = 2130969148;
        public static final int uiMapToolbar = 2130969149;
        public static final int uiRotateGestures = 2130969150;
        public static final int uiScrollGestures = 2130969151;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130969152;
        public static final int uiTiltGestures = 2130969153;
        public static final int uiZoomControls = 2130969154;
        public static final int uiZoomGestures = 2130969155;
        public static final int useViewLifecycle = 2130969157;
        public static final int zOrderOnTop = 2130969182;

        private attr() {
        }
    }

    public static final class id {
        public static final int dark = 2131296421;
        public static final int follow_system = 2131296455;
        public static final int hybrid = 2131296471;
        public static final int light = 2131296532;
        public static final int none = 2131296558;
        public static final int normal = 2131296559;
        public static final int satellite = 2131296587;
        public static final int terrain = 2131296652;

        private id() {
        }
    }

    public static final class styleable {
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_backgroundColor = 1;
        public static final int MapAttrs_cameraBearing = 2;
        public static final int MapAttrs_cameraMaxZoomPreference = 3;
        public static final int MapAttrs_cameraMinZoomPreference = 4;
        public static final int MapAttrs_cameraTargetLat = 5;
        public static final int MapAttrs_cameraTargetLng = 6;
        public static final int MapAttrs_cameraTilt = 7;
        public static final int MapAttrs_cameraZoom = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static final int MapAttrs_liteMode = 13;
        public static final int MapAttrs_mapColorScheme = 14;
        public static final int MapAttrs_mapId = 15;
        public static final int MapAttrs_mapType = 16;
        public static final int MapAttrs_uiCompass = 17;
        public static final int MapAttrs_uiMapToolbar = 18;
        public static final int MapAttrs_uiRotateGestures = 19;
        public static final int MapAttrs_uiScrollGestures = 20;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 21;
        public static final int MapAttrs_uiTiltGestures = 22;
        public static final int MapAttrs_uiZoomControls = 23;
        public static final int MapAttrs_uiZoomGestures = 24;
        public static final int MapAttrs_useViewLifecycle = 25;
        public static final int MapAttrs_zOrderOnTop = 26;
        public static final int[] MapAttrs = {2130968622, 2130968639, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968854, 2130968855, 2130968856, 2130968857, 2130968936, 2130968939, 2130968940, 2130968941, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969157, 2130969182};

        private styleable() {
        }
    }
}
