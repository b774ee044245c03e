package cn.meltalin.zhexi;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }
    public static final class drawable {
        public static int ic_stat_music = 0x7f040007;
        private drawable() {}
    }
    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }
    public static final class color {
        public static int app_bg = 0x7f020002;
        private color() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }
}
