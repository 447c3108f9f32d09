package ir.alravik.app;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2130771968;
    }

    public static final class raw {
        private raw() {
        }

        public static int siren = 2130837504;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2130903040;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2130968576;
    }

}
