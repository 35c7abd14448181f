package com.syvario.copi;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ink = 2130837508;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_fg = 2130968582;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
    public static final class string {
        private string() {}
        public static int account_note = 2131296256;
        public static int add_folder = 2131296257;
        public static int and_more = 2131296258;
        public static int app_name = 2131296260;
        public static int back = 2131296261;
        public static int by_program = 2131296262;
        public static int cancel = 2131296270;
        public static int copi = 2131296273;
        public static int create_account = 2131296274;
        public static int create_title = 2131296275;
        public static int duplicates = 2131296279;
        public static int email = 2131296280;
        public static int forgot = 2131296281;
        public static int have_account = 2131296282;
        public static int hint = 2131296283;
        public static int hold_to_talk = 2131296284;
        public static int intro = 2131296287;
        public static int k_music = 2131296288;
        public static int k_pictures = 2131296289;
        public static int k_projects = 2131296290;
        public static int k_video = 2131296291;
        public static int language = 2131296292;
        public static int listening = 2131296293;
        public static int looked_at = 2131296294;
        public static int move_n = 2131296352;
        public static int new_account = 2131296354;
        public static int newest_projects = 2131296355;
        public static int organise = 2131296357;
        public static int organise_intro = 2131296358;
        public static int organise_privacy = 2131296359;
        public static int organise_signed_out = 2131296360;
        public static int password = 2131296361;
        public static int remove = 2131296364;
        public static int same_file = 2131296365;
        public static int scan = 2131296366;
        public static int send = 2131296368;
        public static int settings = 2131296369;
        public static int sign_in = 2131296370;
        public static int sign_in_title = 2131296371;
        public static int sign_out = 2131296372;
        public static int speak_off = 2131296373;
        public static int speak_on = 2131296374;
        public static int speaking = 2131296375;
        public static int stop = 2131296380;
        public static int tidy = 2131296384;
        public static int tidy_explain = 2131296385;
        public static int tokens_left = 2131296386;
        public static int type_here = 2131296389;
        public static int undo = 2131296390;
        public static int you = 2131296391;
        public static int your_folders = 2131296392;
    }
}
