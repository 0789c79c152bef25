package com.bribenex.todotest;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f050000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f060001;
        public static int AlarmTheme = 0x7f060000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f040000;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_card = 0x7f010003;
        public static int bg_btn_primary = 0x7f010002;
        public static int bg_input = 0x7f010006;
        public static int bg_chip = 0x7f010004;
        public static int bg_glass = 0x7f010005;
        public static int ic_settings = 0x7f010011;
        public static int ic_notify = 0x7f010010;
        public static int ic_mic = 0x7f01000b;
        public static int bg_bottom_nav = 0x7f010001;
        public static int ic_nav_todo = 0x7f01000e;
        public static int ic_nav_weather = 0x7f01000f;
        public static int ic_nav_settings = 0x7f01000c;
        public static int ic_nav_test = 0x7f01000d;
        public static int ic_check_off = 0x7f010007;
        public static int ic_check_on = 0x7f010008;
        public static int ic_launcher_background = 0x7f010009;
        public static int ic_launcher_foreground = 0x7f01000a;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f030003;
        public static int item_todo = 0x7f030008;
        public static int activity_test = 0x7f030005;
        public static int activity_alarm = 0x7f030001;
        public static int dialog_edit = 0x7f030007;
        public static int activity_weather = 0x7f030006;
        public static int activity_settings = 0x7f030004;
        public static int view_bottom_nav = 0x7f03000a;
        public static int activity_account = 0x7f030000;
        public static int activity_hybrid = 0x7f030002;
        public static int item_weather_day = 0x7f030009;
    }

    public static final class id {
        private id() {}

        public static int lvTodo = 0x7f020025;
        public static int tvEmpty = 0x7f020038;
        public static int weatherBar = 0x7f020052;
        public static int tvWeather = 0x7f02004e;
        public static int btnAdd = 0x7f020001;
        public static int tvStatus = 0x7f020040;
        public static int tvLog = 0x7f02003d;
        public static int btnTest = 0x7f020013;
        public static int btnClearLog = 0x7f020005;
        public static int tvTodo = 0x7f02004b;
        public static int tvWeatherToday = 0x7f02004f;
        public static int tvWeatherTomorrow = 0x7f020050;
        public static int tvTest = 0x7f020043;
        public static int tvCity = 0x7f020034;
        public static int tvDate = 0x7f020035;
        public static int btnRefresh = 0x7f02000e;
        public static int weekList = 0x7f020054;
        public static int tvLabel = 0x7f02003c;
        public static int tvTodayGlyph = 0x7f020047;
        public static int tvTodayLabel = 0x7f020048;
        public static int tvTodayTemp = 0x7f02004a;
        public static int tvTodayPrecip = 0x7f020049;
        public static int tvDay = 0x7f020036;
        public static int tvGlyph = 0x7f020039;
        public static int tvTemp = 0x7f020042;
        public static int tvAlarmTitle = 0x7f020032;
        public static int tvAlarmTime = 0x7f020031;
        public static int btnAlarmOk = 0x7f020002;
        public static int tvTitle = 0x7f020045;
        public static int tvTime = 0x7f020044;
        public static int tvRemind = 0x7f02003e;
        public static int ivCheck = 0x7f020020;
        public static int swFull = 0x7f02002b;
        public static int ivTodo = 0x7f020023;
        public static int ivWeather = 0x7f020024;
        public static int ivSettings = 0x7f020021;
        public static int ivTest = 0x7f020022;
        public static int navTodo = 0x7f020028;
        public static int navWeather = 0x7f020029;
        public static int navSettings = 0x7f020026;
        public static int navTest = 0x7f020027;
        public static int etTitle = 0x7f02001d;
        public static int tvTodayDay = 0x7f020046;
        public static int tvSettings = 0x7f02003f;
        public static int swSound = 0x7f02002e;
        public static int tvVersion = 0x7f02004c;
        public static int btnVoice = 0x7f020014;
        public static int tvVoiceHint = 0x7f02004d;
        public static int swKeep = 0x7f02002d;
        public static int swFx = 0x7f02002c;
        public static int groupAccount = 0x7f02001e;
        public static int tvAccountEmail = 0x7f02002f;
        public static int tvAccountState = 0x7f020030;
        public static int rowCode = 0x7f02002a;
        public static int etCode = 0x7f020019;
        public static int tvSyncState = 0x7f020041;
        public static int btnSyncNow = 0x7f020012;
        public static int btnSelfCheck = 0x7f020010;
        public static int groupLogin = 0x7f02001f;
        public static int etEmail = 0x7f02001b;
        public static int etPassword = 0x7f02001c;
        public static int btnSendCode = 0x7f020011;
        public static int btnAccount = 0x7f020000;
        public static int btnLogin = 0x7f02000b;
        public static int chipTonight = 0x7f020018;
        public static int chipTomorrow = 0x7f020017;
        public static int chip1h = 0x7f020016;
        public static int weatherBackdrop = 0x7f020051;
        public static int btnRegister = 0x7f02000f;
        public static int btnLogout = 0x7f02000c;
        public static int btnPermission = 0x7f02000d;
        public static int tvBack = 0x7f020033;
        public static int btnVoiceProbe = 0x7f020015;
        public static int btnIn10s = 0x7f020008;
        public static int btnIn60s = 0x7f020009;
        public static int btnFireNow = 0x7f020006;
        public static int btnHybrid = 0x7f020007;
        public static int btnLocate = 0x7f02000a;
        public static int btnBattery = 0x7f020004;
        public static int btnAutostart = 0x7f020003;
        public static int tvHint = 0x7f02003b;
        public static int etEditTitle = 0x7f02001a;
        public static int tvEditTime = 0x7f020037;
        public static int tvHeaderSub = 0x7f02003a;
        public static int web = 0x7f020053;
    }
}
