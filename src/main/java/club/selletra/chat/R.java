package club.selletra.chat;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icono_fondo = 0x7f050001;

        public static int fondo = 0x7f050000;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        public static int ic_launcher_foreground = 0x7f030001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int filepaths = 0x7f040000;

        private xml() {
        }
    }

    public static final class drawable {
        public static int splash = 0x7f020001;

        public static int ic_notificacion = 0x7f020000;

        private drawable() {
        }
    }

    public static final class string {
        public static int asset_statements = 0x7f060001;

        public static int app_name = 0x7f060000;

        private string() {
        }
    }
}
