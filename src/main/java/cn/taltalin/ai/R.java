package cn.taltalin.ai;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int icon = 2131099838;
        public static int push = 2131099860;
        public static int splash = 2131099876;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131558427;
        public static int dcloud_privacy_prompt_accept_button_text = 2131558656;
        public static int dcloud_privacy_prompt_message = 2131558658;
        public static int dcloud_privacy_prompt_refuse_button_text = 2131558659;
        public static int dcloud_privacy_prompt_title = 2131558660;
        public static int dcloud_second_privacy_prompt_accept_button_text = 2131558667;
        public static int dcloud_second_privacy_prompt_message = 2131558668;
        public static int dcloud_second_privacy_prompt_refuse_button_text = 2131558669;
        public static int dcloud_second_privacy_prompt_title = 2131558670;

        private string() {
        }
    }

    public static final class style {
        public static int DCloudActivityTheme = 2131624100;
        public static int ZxDiagnosisCameraTheme = 2131624308;

        private style() {
        }
    }
}
