package cz.seldavik.teslahlas;

public final class R {
    public static final class color {
        public static final int widget_bg = 0x7f010000;
        public static final int widget_line = 0x7f010001;
        public static final int widget_mint = 0x7f010002;
        public static final int widget_muted = 0x7f010003;
        public static final int widget_panel = 0x7f010004;
        public static final int widget_secondary = 0x7f010005;
        public static final int widget_text = 0x7f010006;
    }

    public static final class drawable {
        public static final int ic_app = 0x7f020000;
        public static final int ic_mic = 0x7f020001;
        public static final int widget_panel = 0x7f020002;
        public static final int widget_primary = 0x7f020003;
        public static final int widget_secondary = 0x7f020004;
    }

    public static final class id {
        public static final int widget_metrics = 0x7f030000;
        public static final int widget_name = 0x7f030001;
        public static final int widget_open = 0x7f030002;
        public static final int widget_prep = 0x7f030003;
        public static final int widget_sample = 0x7f030004;
    }

    public static final class layout {
        public static final int drive_widget = 0x7f040000;
    }

    public static final class raw {
        public static final int third_party_notices = 0x7f050000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }

    public static final class xml {
        public static final int drive_widget_provider = 0x7f070000;
    }
}
