package com.norratec;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099729;
        public static final int activity_vertical_margin = 2131099730;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2131165332;

        private drawable() {
        }
    }

    public static final class id {

        public static final int action_settings = Integer.parseInt("2131230785");
        public static final int displayWebView = Integer.parseInt("2131230880");
        public static final int fetchData = Integer.parseInt("2131230903");
        public static final int requestText = Integer.parseInt("2131231023");
        public static final int responseText = Integer.parseInt("2131231024");
        public static final int uploadFile = Integer.parseInt("2131231147");
        public static final int urlText = Integer.parseInt("2131231148");

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_excel_webservice = Integer.parseInt("2131427356");

        private layout() {
        }
    }

    public static final class menu {
        public static final int main = Integer.parseInt("2131492864");

        private menu() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131689499;
        public static final int app_name = 2131689501;
        public static final int hello_world = 2131689541;

        private string() {
        }
    }


    public static final class style {
        public static final int AppBaseTheme = 2131755014;
        public static final int AppTheme = 2131755015;

        private style() {
        }
    }
}
