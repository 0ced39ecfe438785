package lanmeren.touchmix.app4;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class string {
        public static final int action_settings=0x7f060000;
        public static final int app_name=0x7f060001;
        public static final int user_agent_suffix=0x7f060002;
    }
    public static final class menu {
        public static final int main=0x7f050000;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
    }
    public static final class id {
        public static final int action_settings=0x7f030000;
        public static final int webview1=0x7f030001;
    }
    public static final class drawable {
        public static final int mpinstall=0x7f020000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f010000;
        public static final int activity_vertical_margin=0x7f010001;
    }
}
