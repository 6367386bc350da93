package uk.co.dalbemex.casque_player;

public final class R {

    public static final class attr {
        public static final int exampleColor = 2130903416;
        public static final int exampleDimension = 2130903417;
        public static final int exampleDrawable = 2130903418;
        public static final int exampleString = 2130903419;
        public static final int fullscreenBackgroundColor = 2130903504;
        public static final int fullscreenTextColor = 2130903505;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_foreground = 2131165322;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int black_overlay = 2131034146;
        public static final int ic_launcher_background = 2131034207;
        public static final int purple_200 = 2131034738;
        public static final int purple_500 = 2131034739;
        public static final int purple_700 = 2131034740;
        public static final int teal_200 = 2131034753;
        public static final int teal_700 = 2131034754;
        public static final int white = 2131034757;

        private color() {
        }
    }

    public static final class id {
        public static final int Version = 2131230734;
        public static final int textView_explanation = 2131231124;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_fullscreen = 2131427356;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755036;
        public static final int casque_player = 2131755045;
        public static final int copyright = 2131755050;
        public static final int explanation = 2131755054;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_CasquePlayer = 2131821074;
        public static final int Theme_CasquePlayer_Fullscreen = 2131821075;
        public static final int Widget_Theme_CasquePlayer_ActionBar_Fullscreen = 2131821639;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FullscreenAttrs = {R.attr.fullscreenBackgroundColor, R.attr.fullscreenTextColor};
        public static final int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static final int FullscreenAttrs_fullscreenTextColor = 1;
        public static final int[] QrView = {R.attr.exampleColor, R.attr.exampleDimension, R.attr.exampleDrawable, R.attr.exampleString};
        public static final int QrView_exampleColor = 0;
        public static final int QrView_exampleDimension = 1;
        public static final int QrView_exampleDrawable = 2;
        public static final int QrView_exampleString = 3;

        private styleable() {
        }
    }
}
