package com.htc.mobilevr.launcher;

public final class R {
    public static final class color {
        public static final int white_transparent = 2131689599;
    }

    public static final class dimen {
    }

    public static final class drawable {
        public static final int app_banner = 2130837587;
        public static final int app_icon = 2130837588;
        public static final int unity_static_splash = 2130837737;
    }

    public static final class id {
        public static final int divider = 2131755131;
    }

    public static final class layout {
    }

    public static final class raw {
    }

    public static final class string {
        public static final int app_name = 2131296766;
    }

    public static final class style {
        public static final int UnityThemeSelector = 2131492907;
    }
}
