package top.anime6.app;

/** Идентификаторы ресурсов приложения. */
public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f050019;
        public static int bg = 0x7f050022;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070057;
        public static int progress_bar = 0x7f070064;
        public static int tv_banner = 0x7f070068;
        private drawable() {}
    }

    public static final class id {
        public static int progress = 0x7f08006e;
        public static int swipeRefresh = 0x7f08008f;
        public static int webview = 0x7f0800b1;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_Anime1 = 0x7f0e00f4;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;
        public static int update_paths = 0x7f100001;
        private xml() {}
    }
}
