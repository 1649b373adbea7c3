package club.selletra.chat;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icono_fondo;

        public static int fondo;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher;

        public static int ic_launcher_foreground;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int filepaths;

        private xml() {
        }
    }

    public static final class drawable {
        public static int splash;

        public static int ic_notificacion;

        private drawable() {
        }
    }

    public static final class string {
        public static int asset_statements;

        public static int app_name;

        private string() {
        }
    }
}
